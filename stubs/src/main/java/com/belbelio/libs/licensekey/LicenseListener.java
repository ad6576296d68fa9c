// Stand-in for the maker's licence check library (com.belbelio.libs.licensekey), which is not
// available. It reads the licence file named by the context parameter "licenseFile" and keeps it
// as a License, which refuses every validation.
package com.belbelio.libs.licensekey;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the licence of an application at startup and keeps it as a servlet context attribute.
 */
public abstract class LicenseListener implements ServletContextListener {

    private static final String PARAM_LICENSE_FILE = "licenseFile";
    private static final String ATTRIBUTE_LICENSE = License.class.getName();

    private static Log _log = LogFactory.getLog(LicenseListener.class);

    /**
     * The application whose licence is read, e.g. "pm".
     */
    protected abstract String getApplication();

    /**
     * The licence read at startup, null if there is none.
     */
    public static License getLicense(ServletContext context) {
        return (License) context.getAttribute(ATTRIBUTE_LICENSE);
    }

    /**
     * Throws unless there is a valid licence.
     */
    public static void validateLicense(ServletContext context) throws InvalidLicenseException {
        License license = getLicense(context);
        if (license == null) {
            throw new InvalidLicenseException("missing license");
        }
        license.validate();
    }

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String fileName = context.getInitParameter(PARAM_LICENSE_FILE);
        if (fileName == null) {
            _log.warn("missing init parameter: " + PARAM_LICENSE_FILE);
            return;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            file = new File(context.getRealPath("/"), fileName);
        }
        try {
            new LicenseKey(file); // reads the file, so an unreadable one shows here
            context.setAttribute(ATTRIBUTE_LICENSE, new License(file, getApplication()));
        } catch (Exception e) {
            _log.warn("no valid licence: " + e.getMessage());
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        event.getServletContext().removeAttribute(ATTRIBUTE_LICENSE);
    }
}
