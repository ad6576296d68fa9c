/*
 * Routes portlet render calls and action, render and reset requests into another web context by
 * dispatching to servlet paths under /invoke in that context. Each public method first rejects
 * portlets whose context path matches the local one. It then asks the subclass for a dispatcher
 * through getRequestDispatcher, stores the call's data as request attributes via RequestUtil, and
 * includes or forwards. Servlet failures are rethrown as PortletException.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.portlet.UnavailableException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for {@link PortletDispatcher} implementations.
 * Implements {@link #renderPortlet(HttpServletRequest, HttpServletResponse, PortletId, String, RenderMode, String, String)}
 * and request processing.
 */
abstract class AbstractPortletDispatcher implements PortletDispatcher {
    /**
     * The logger is created per runtime class, so entries name the concrete dispatcher subclass
     * rather than this base class.
     */
    protected final Log _log = LogFactory.getLog(getClass());


    /**
     * @throws UnavailableException if the portlet belongs to the local context
     */
    @Override
    public void renderPortlet(HttpServletRequest request,
            HttpServletResponse response, PortletId portletId,
            String contextPath, RenderMode mode, String nestedContent, String language) throws IOException, PortletException {
        _log.debug("renderPortlet: " + portletId + ", " + mode);
        // The check runs before any attribute is set, so rejecting a local portlet leaves the
        // request as it was.
        assertRemotePortlet(request, portletId);
        try {
            // The dispatcher is obtained before the attributes are set, so a failed lookup throws
            // without touching the request.
            RequestDispatcher dispatcher = getRequestDispatcher(contextPath,
                    "/invoke/render", request.getContextPath());
            RequestUtil.setPortletId(request, portletId);
            RequestUtil.setRenderMode(request, mode);
            RequestUtil.setNestedContent(request, nestedContent);
            RequestUtil.setLanguage(request, language);
            // Records the caller's own context path alongside the other values, so the target side
            // can read where the call came from.
            RequestUtil.setPristineContextPath(request, request.getContextPath());
            // Include is used rather than forward, so the caller keeps the response and can write
            // around and after the portlet's output, for example when rendering several portlets
            // on one page.
            dispatcher.include(request, response);
        } catch (ServletException e) {
            // The root cause of the ServletException, not the exception itself, becomes the cause
            // of the PortletException.
            throw new PortletException(e.getMessage(), e.getRootCause());
        } finally {
            // Runs even when include throws, so a later render on the same request starts without
            // this portlet's id, mode, content, language or origin path.
            RequestUtil.removePortletId(request);
            RequestUtil.removeRenderMode(request);
            RequestUtil.removeNestedContent(request);
            RequestUtil.removeLanguage(request);
            RequestUtil.removePristineContextPath(request);
        }
    }

    @Override
    public void processActionRequest(HttpServletRequest request, HttpServletResponse response, RequestUrl requestUrl, String contextPath) throws IOException, PortletException {
        PortletId portletId = requestUrl.getPortletId();
        _log.debug("processActionRequest: " + portletId);
        assertRemotePortlet(request, portletId);
        try {
            RequestDispatcher dispatcher = getRequestDispatcher(contextPath,
                    "/invoke/actionRequest", request.getContextPath());
            // Only the request URL and the origin context path are passed here; the portlet id
            // travels inside the request URL.
            RequestUtil.setRequestUrl(request, requestUrl);
            RequestUtil.setPristineContextPath(request, request.getContextPath());
            // Forward hands the response to the target, and unlike renderPortlet these attributes
            // are not removed afterwards.
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            throw new PortletException(e.getMessage(), e.getRootCause());
        }
    }

    @Override
    public void processRenderRequest(HttpServletRequest request, HttpServletResponse response, RequestUrl requestUrl, String contextPath)
            throws IOException, PortletException {
        PortletId portletId = requestUrl.getPortletId();
        _log.debug("processRenderRequest: " + portletId);
        assertRemotePortlet(request, portletId);
        try {
            // Same steps as processActionRequest; only the target servlet path differs.
            RequestDispatcher dispatcher = getRequestDispatcher(contextPath,
                    "/invoke/renderRequest", request.getContextPath());
            RequestUtil.setRequestUrl(request, requestUrl);
            RequestUtil.setPristineContextPath(request, request.getContextPath());
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            throw new PortletException(e.getMessage(), e.getRootCause());
        }
    }

    @Override
    public void processResetRequest(HttpServletRequest request, HttpServletResponse response, RequestUrl requestUrl, String contextPath) throws IOException, PortletException {
        PortletId portletId = requestUrl.getPortletId();
        _log.debug("processResetRequest: " + portletId);
        assertRemotePortlet(request, portletId);
        try {
            // Same steps again, aimed at the reset servlet.
            RequestDispatcher dispatcher = getRequestDispatcher(contextPath,
                    "/invoke/resetRequest", request.getContextPath());
            RequestUtil.setRequestUrl(request, requestUrl);
            RequestUtil.setPristineContextPath(request, request.getContextPath());
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            throw new PortletException(e.getMessage(), e.getRootCause());
        }
    }


    /**
     * Returns a servlet dispatcher to the servlet in the given target context.
     * <p>
     * Must throw an {@link UnavailableException} if the origin and the target context
     * are equal.
     *
     * @return {@link RequestDispatcher}
     * @throws UnavailableException if no dispatcher can be obtained
     */
    protected abstract RequestDispatcher getRequestDispatcher(String contextPath, String target, String originContextPath)
            throws UnavailableException;

    private void assertRemotePortlet(HttpServletRequest request, PortletId portletId) throws PortletException {
        if (isLocal(request, portletId))
            throw new UnavailableException("Unknown portlet: " + portletId.getPortletName());
    }

    /**
     * A portlet is local when its context path equals the one RequestUtil reports for this
     * request. For example, portlet context "/shop" with local context "/shop" is local and is
     * rejected, while "/news" is dispatched.
     */
    private boolean isLocal(HttpServletRequest request, PortletId portletId) {
        String localContextPath = RequestUtil.getContextPath(request);
        return portletId.getContextPath().equals(localContextPath);
    }
}
