/*
 * Sets up the web application when the servlet context starts. The steps run in a fixed order:
 * logging first so later steps can log, then MIME type mappings, then the Spring context the base
 * listener loads, then the license. The license key is always stored as a context attribute, even
 * when it could not be read, and it is removed again on shutdown. Logging output is prefixed with
 * the deployment directory name.
 */
package com.belbelio.pm;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.licensekey.LicenseKey;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.version.Version;
import com.belbelio.libs.xml.ParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.RootCategory;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.web.context.ContextLoaderListener;

public class InitListener extends ContextLoaderListener {
    private static final String PARAM_LICENSE_FILE =
            "licenseFile";
    private static final String LOGGING_CONFIG =
            "/WEB-INF/logging.xml";
    private static final String MIME_TYPE_CONFIG =
            "/WEB-INF/mime-types.properties";
    private static Logger _log = Logger.getLogger(InitListener.class);


    /**
     * Failures in logging or MIME setup throw and abort startup. A license problem only logs a
     * warning.
     */
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        initLogging(context);
        initMimeTypes(context);
        super.contextInitialized(event);
        initLicense(context);
        _log.info("initialized PM " + Version.getFullVersionWithRevision());
    }

    public void contextDestroyed(ServletContextEvent event) {
        // The Spring context is closed before the license attribute is removed.
        super.contextDestroyed(event);
        setLicense(event.getServletContext(), null);
        _log.debug("destroyed");
    }


    /**
     * The key is stored before validation, so an invalid license stays available under
     * Factory.LICENSE. A failed validate only logs the exception message.
     */
    private void initLicense(ServletContext context) {
        String fileName = context.getInitParameter(PARAM_LICENSE_FILE);
        LicenseKey license = createLicense(context, fileName);
        setLicense(context, license);
        try {
            license.validate("PM", Version.getMajorVersion());
        } catch (InvalidLicenseException e) {
            _log.warn(e.getMessage());
        }
    }

    /**
     * A missing init parameter yields a key that wraps the error instead of a null key.
     */
    private LicenseKey createLicense(ServletContext context, String fileName) {
        LicenseKey license;
        if (fileName == null) {
            license = new LicenseKey(new InvalidLicenseException(
                    "Missing init parameter: " + PARAM_LICENSE_FILE));
        } else {
            license = createLicense(getLicenseFile(context, fileName));
        }
        return license;
    }

    private File getLicenseFile(ServletContext context, String fileName) {
        File file = new File(fileName);
        // A name that exists as given, absolute or relative to the working directory, wins.
        // Otherwise it is resolved under the webapp root: for example, "license.xml" not found
        // locally becomes <realPath>/license.xml.
        return file.exists() ? file : new File(context.getRealPath("/"), fileName);
    }

    /**
     * Read and parse errors are turned into keys that wrap an InvalidLicenseException naming the
     * file, so startup continues.
     */
    private LicenseKey createLicense(File licenseFile) {
        try {
            return new LicenseKey(licenseFile);
        } catch (IOException e) {
            return new LicenseKey(new InvalidLicenseException(
                    "Cannot read license file: " + licenseFile, e));
        } catch (ParseException e) {
            return new LicenseKey(new InvalidLicenseException(
                    "Cannot parse license file: " + licenseFile, e));
        }
    }

    private void setLicense(ServletContext context, LicenseKey license) {
        if (license == null) {
            context.removeAttribute(Factory.LICENSE);
        } else {
            context.setAttribute(Factory.LICENSE, license);
        }
    }


    private void initMimeTypes(ServletContext context) {
        try {
            FileTypeMap.setDefaultFileTypeMap(getMimeTypeMap(context));
        }
        catch (IOException e) {
            throw new RuntimeException("cannot initialize mime types", e);
        }
    }

    private FileTypeMap getMimeTypeMap(ServletContext context)
        throws IOException
    {
        // The process-wide default map is extended in place, so the added mappings become visible
        // to all FileTypeMap users.
        MimetypesFileTypeMap result = 
                (MimetypesFileTypeMap) FileTypeMap.getDefaultFileTypeMap();
        Properties p = getMimeTypeProperties(context);
        for (Iterator i = p.keySet().iterator(); i.hasNext();) {
            String type = (String) i.next();
            String extensions = p.getProperty(type);
            _log.debug("adding mime type mapping: " + extensions + " -> " + type);
            // Each property maps a type to space-separated extensions. For example,
            // "text/x-foo=foo bar" adds the entry "text/x-foo foo bar".
            result.addMimeTypes(type + " " + extensions);
        }
        return result;
    }

    private Properties getMimeTypeProperties(ServletContext context)
        throws IOException
    {
        InputStream in = getMimeTypeStream(context);
        try {
            Properties p = new Properties();
            p.load(in);
            return p;
        }
        finally {
            // The stream is closed even when loading fails.
            in.close();
        }
    }

    private InputStream getMimeTypeStream(ServletContext context) {
        InputStream in = context.getResourceAsStream(MIME_TYPE_CONFIG);
        // A missing config file becomes an empty stream, so no mappings are added and no error is
        // raised.
        return in == null ? new ByteArrayInputStream(new byte[0]) : in;
    }


    private void initLogging(ServletContext context) {
        try {
            DOMConfigurator.configure(context.getResource(LOGGING_CONFIG));
            patchPatternLayouts(context);
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("cannot initialize logging", e);
        }
    }

    private void patchPatternLayouts(ServletContext context) {
        Enumeration appenders = RootCategory.getRoot().getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender a = (Appender) appenders.nextElement();
            Layout l = a.getLayout();
            if (l instanceof PatternLayout) {
                PatternLayout pl = (PatternLayout) l;
                // Each PatternLayout on the root appenders gets the deployment name as a 6-column
                // prefix. For example, "pm" becomes "pm    " and "belbelio" becomes "belbel".
                pl.setConversionPattern(
                        pad(getContextPath(context), 6) + " " + pl.getConversionPattern());
            }
        }
    }

    private String getContextPath(ServletContext context) {
        // Takes the last component of the webapp's real directory.
        return new Path(context.getRealPath("/")).getName();
    }


    /**
     * Box text to fit into columns in a fixed width font.
     */
    private static String pad(String text, int length) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(shorten(text, length));
        // Adds spaces after the shortened text until the requested width is reached.
        while (buffer.length() < length) {
            buffer.append(" ");
        }
        return buffer.toString();
    }

    /**
     * Cuts the text to the given length. Null or short text is returned unchanged.
     */
    private static String shorten(String text, int length) {
        return text == null || text.length() <= length
            ? text
            : text.substring(0, length);
    }
}
