/*
 * At web-app startup, reads MIME type to extension mappings from a properties resource in the
 * servlet context and adds them to the JVM-wide default FileTypeMap. contextInitialized calls
 * getMimeTypeMap, which loads the properties through getMimeTypeProperties and getMimeTypeStream.
 * A missing resource gives an empty stream, so no mappings are added. IO failures are rethrown
 * unchecked, so the context fails to start.
 */
package com.belbelio.pm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Initializes {@link FileTypeMap} to map all files to mime types.
 *
 *
 */
public class MimeTypesInitializer implements ServletContextListener {

    /**
     * Each key is a MIME type and its value is a space-separated list of extensions, e.g.
     * "image/svg+xml=svg svgz".
     */
    private static final String MIME_TYPE_CONFIG = "/WEB-INF/mime-types.properties";
    private static Log _log = LogFactory.getLog(MimeTypesInitializer.class);

    public void contextDestroyed(ServletContextEvent event) {
        // nothing to do
    }

    public void contextInitialized(ServletContextEvent event) {
        try {
            // The default map is changed in place and set back as the default, so the added
            // mappings apply process-wide.
            FileTypeMap.setDefaultFileTypeMap(getMimeTypeMap(event.getServletContext()));
        } catch (IOException e) {
            throw new RuntimeException("cannot initialize mime types", e);
        }
    }

    private FileTypeMap getMimeTypeMap(ServletContext servletContext) throws IOException {
        // The cast needs the default map to be a MimetypesFileTypeMap; adding to it keeps the
        // mappings it already has.
        MimetypesFileTypeMap result = (MimetypesFileTypeMap) FileTypeMap.getDefaultFileTypeMap();
        Properties p = getMimeTypeProperties(servletContext);
        for (Iterator i = p.keySet().iterator(); i.hasNext();) {
            String type = (String) i.next();
            String extensions = p.getProperty(type);
            _log.debug("adding mime type mapping: " + extensions + " -> " + type);
            // Builds one mime.types-style entry, e.g. "image/svg+xml svg svgz".
            result.addMimeTypes(type + " " + extensions);
        }
        return result;
    }

    private Properties getMimeTypeProperties(ServletContext servletContext) throws IOException {
        InputStream in = getMimeTypeStream(servletContext);
        try {
            Properties p = new Properties();
            p.load(in);
            return p;
        }
        finally {
            // Closes the resource stream even when load throws.
            in.close();
        }
    }

    private InputStream getMimeTypeStream(ServletContext servletContext) {
        InputStream in = servletContext.getResourceAsStream(MIME_TYPE_CONFIG);
        // Properties loads nothing from an empty stream, so a missing file adds no mappings.
        return in == null ? new ByteArrayInputStream(new byte[0]) : in;
    }

}
