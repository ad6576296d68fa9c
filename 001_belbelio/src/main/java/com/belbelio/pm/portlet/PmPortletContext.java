package com.belbelio.pm.portlet;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * The portlet context which provides access to servlet context and portal context for a portlet application.
 */
public interface PmPortletContext extends javax.portlet.PortletContext {

    /**
     * Gives portlets the underlying servlet context and portal context.
     */
    ServletContext getServletContext();

    PmPortalContext getPortalContext();

    ResourceBundle getResourceBundle(String name, Locale locale);

    /**
     * PortletConfig prefixes this directory and a slash to the bundle name.
     */
    String getInternalResourceDir();

}
