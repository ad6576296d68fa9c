/*
 * Declares what a portlet container offers the web tier. It renders one portlet into a page with a
 * given mode, nested content and language, and it handles action, render and reset requests
 * addressed by a parsed request URL under a context path.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.request.RequestUrl;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PortletDispatcher
{
    void renderPortlet(HttpServletRequest req, HttpServletResponse res,
        PortletId portletId, String contextPath, RenderMode renderMode,
        String nestedContent, String language) throws IOException,
        PortletException;

    void processActionRequest(HttpServletRequest req, HttpServletResponse res, RequestUrl url,
        String contextPath) throws IOException, PortletException;

    void processRenderRequest(HttpServletRequest req, HttpServletResponse res, RequestUrl url,
        String contextPath) throws IOException, PortletException; 

    void processResetRequest(HttpServletRequest req, HttpServletResponse res, RequestUrl url,
        String contextPath) throws IOException, PortletException;
}
