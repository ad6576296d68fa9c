/*
 * Portlet request extended with the underlying servlet request, the portal URL and portlet id, and
 * parameter lookups with defaults, the int form declaring NumberFormatException, plus an
 * enumeration of locales.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.PortalUrl;

import java.util.Enumeration;
import java.util.Locale;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

public interface PmPortletRequest extends PortletRequest {

    HttpServletRequest getServletRequest();

    PortalUrl getPortalUrl();

    PortletId getPortletId();

    String getParameter(String name, String defaultValue);

    int getParameter(String name, int defaultValue) throws NumberFormatException;

    Enumeration<Locale> getLocales();

}
