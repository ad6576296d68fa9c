/*
 * Checks that MimeTypesInitializer, when the context starts, reads WEB-INF/mime-types.properties
 * from the webapp root and makes the default FileTypeMap resolve each extension listed there. The
 * file maps one type to a space-separated list of extensions; the test confirms that one extension
 * is unknown beforehand and that both are known afterwards.
 */
package com.belbelio.pm;

import java.io.File;

import javax.activation.FileTypeMap;
import javax.servlet.ServletContextEvent;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockServletContext;

/**
 * The listener adds the MIME types of WEB-INF/mime-types.properties to the default FileTypeMap.
 */
public class MimeTypesInitializerTest extends TestCase {

    public void testRegistersMimeTypes() throws Exception {
        File webapp = File.createTempFile("webapp", "");
        // The temporary name is deleted so that writeStringToFile recreates it as a directory,
        // creating WEB-INF as well.
        webapp.delete();
        try {
            FileUtils.writeStringToFile(new File(webapp, "WEB-INF/mime-types.properties"),
                    "text/x-issue=iss isu\n", "ISO-8859-1");
            // An unknown extension falls back to application/octet-stream, so the later type can
            // only come from the listener.
            assertEquals("application/octet-stream",
                    FileTypeMap.getDefaultFileTypeMap().getContentType("a.isu"));
            new MimeTypesInitializer().contextInitialized(
                    new ServletContextEvent(new MockServletContext("file:" + webapp.getPath())));
            assertEquals("text/x-issue", FileTypeMap.getDefaultFileTypeMap().getContentType("a.iss"));
            assertEquals("text/x-issue", FileTypeMap.getDefaultFileTypeMap().getContentType("a.isu"));
        } finally {
            // The directory is removed whether or not the assertions pass.
            FileUtils.deleteDirectory(webapp);
        }
    }
}
