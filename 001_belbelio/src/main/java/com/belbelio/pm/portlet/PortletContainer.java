/*
 * Declares the entry points through which servlet requests reach portlets. One renders a given
 * portlet with a render mode, nested content and language. Others process action, render and reset
 * requests described by a RequestUrl. It also exposes the portlet context, any exception from
 * initialization, and the lookup of a portlet instance for a servlet request, which can create the
 * instance when asked.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.request.RequestUrl;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controls the portlets embedded in the portal manager by sending the render and action events
 * to the corresponding portlet.
 */
public interface PortletContainer {

    /**
     * Location of the portlet deployment descriptor inside the web application.
     */
    String PORTLET_CONFIGURATION = "/WEB-INF/portlet.xml";

    Exception getInitException();

    void renderPortlet(
        HttpServletRequest servletRequest, HttpServletResponse servletResponse, 
        PortletId portletId, RenderMode renderMode, String nestedContent, String language)
        throws IOException, PortletException;

    void processActionRequest(
        HttpServletRequest servletRequest, HttpServletResponse servletResponse, RequestUrl requestUrl)
        throws IOException, PortletException;

    void processRenderRequest(
        HttpServletRequest servletRequest, HttpServletResponse servletResponse, RequestUrl requestUrl)
        throws IOException, PortletException;

    void processResetRequest(
        HttpServletRequest servletRequest, HttpServletResponse servletResponse, RequestUrl requestUrl)
        throws IOException, PortletException;

    PmPortletContext getPortletContext();

    PortletInstance getInstance(HttpServletRequest servletRequest, PortletId portletId, boolean create)
        throws PortletException;
}
