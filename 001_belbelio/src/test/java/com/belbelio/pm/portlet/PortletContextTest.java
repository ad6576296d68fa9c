/*
 * Builds a file document source over a temporary directory and checks that a portlet context over
 * it resolves a resource path to a URL whose file holds the written content. The directory is
 * deleted in finally, even when an assertion fails.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.doc.FileDocumentSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockServletContext;

/**
 * The portlet context's resources, from the document source.
 */
public class PortletContextTest extends TestCase {

    public void testResourceOfTheDocumentSource() throws Exception {
        File dir = Files.createTempDirectory("docs").toFile();
        try {
            FileUtils.writeStringToFile(new File(dir, "a.txt"), "a", "UTF-8");
            FileDocumentSource source = new FileDocumentSource();
            source.setDocumentRoot(dir);
            source.setInputEncoding("UTF-8");
            // afterPropertiesSet is called by hand after the root and encoding are set, as Spring
            // would call it.
            source.afterPropertiesSet();
            PortletContext context = new PortletContext(new MockServletContext(), null, source, "");
            URL url = context.getResource("/a.txt");
            assertNotNull(url);
            // The URL is read as a file path, so this expects a file URL into the document root.
            assertEquals("a", FileUtils.readFileToString(new File(url.getPath()), "UTF-8"));
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }
}
