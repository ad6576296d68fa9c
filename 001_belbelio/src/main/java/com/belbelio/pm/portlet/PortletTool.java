/*
 * Turns a portlet path and instance name into a PortletId and asks the PortletContainer to render
 * that portlet into the current response, or looks up the exception the instance last recorded.
 * The request, response and container are fixed when the tool is built, so each tool serves one
 * request and response pair. Render failures are caught and logged, and lookup failures yield
 * false or null, so callers never see an exception from these methods.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.Util;

import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Includes portlets into the current response and reports their errors.
 */
public class PortletTool implements com.belbelio.pm.doc.PortletTool {

    private static Log _log = LogFactory.getLog(PortletTool.class);

    private HttpServletRequest _request;

    private HttpServletResponse _response;

    private PortletContainer _container;

    public PortletTool(
            HttpServletRequest request, HttpServletResponse response, PortletContainer container) {
        _request = request;
        _response = response;
        _container = container;
    }

    /**
     * Returns false both when the portlet has no recorded exception and when the lookup fails;
     * IllegalStateException is caught as well as PortletException.
     */
    public boolean hasError(String portletPath, String instanceName) {
        try {
            return (getInstance(portletPath, instanceName).getLastException() != null);
        }
        catch(PortletException e) {
            return false;
        }
        catch(IllegalStateException e) {
            // no portlet session yet, e.g. only portlets of other contexts were rendered
            return false;
        }
    }

    private PortletInstance getInstance(String portletPath, String instanceName)
            throws PortletException {
        return _container.getInstance(
                _request, getPortletId(portletPath, instanceName), false);
    }

    /**
     * Returns null whenever the instance lookup throws either exception.
     */
    public String getStackTrace(String portletPath, String instanceName) {
        try {
            Exception e = getInstance(portletPath, instanceName).getLastException();
            return Util.getStackTrace(e);
        }
        catch(PortletException e) {
            return null;
        }
        catch(IllegalStateException e) {
            return null;
        }
    }

    public void include(String portletPath, String instanceName, boolean withBox) {
        internalInclude(portletPath, instanceName, null, null, withBox);
    }

    public void include(String portletPath, String instanceName, String language, boolean withBox) {
        internalInclude(portletPath, instanceName, null, language, withBox);
    }
    
    /**
     * The nested content is logged only as the placeholder "[...]". withBox picks BOX over PLAIN
     * rendering. Catching Throwable keeps any failure, errors included, out of the caller.
     */
    public void internalInclude(String portletPath, String instanceName,
            String nestedContent, String language, boolean withBox) {
        _log.debug(
                "internalInclude: " + portletPath + ", " + instanceName + ", " +
                getPlaceholder(nestedContent) + ", " + language + ", " + withBox);
        try {
            PortletId id = getPortletId(portletPath, instanceName);
            RenderMode mode = withBox ? RenderMode.BOX : RenderMode.PLAIN;
            _container.renderPortlet(_request, _response, id, mode, nestedContent, language);
        }
        catch(Throwable t) {
            _log.error("cannot render portlet: " + portletPath, t);
        }
    }

    /**
     * Renders in DEBUG mode with no nested content and no language, and logs failures like
     * internalInclude does.
     */
    public void debug(String portletPath, String instanceName) {
        _log.debug("debug: " + portletPath + ", " + instanceName);
        try {
            PortletId id = getPortletId(portletPath, instanceName);
            _container.renderPortlet(_request, _response, id, RenderMode.DEBUG, null, null);
        }
        catch(Throwable t) {
            _log.error("cannot render debug info for portlet: " + portletPath, t);
        }
    }

    /**
     * A relative path names a portlet in the current web application, and the whole path is the
     * portlet name. For an absolute path, the parent becomes the context path and the last segment
     * the portlet name; the root "/" is the context path "" of the servlet API.
     */
    private PortletId getPortletId(String portletPath, String instanceName) {
        // Examples: "/shop/cart" gives context "/shop" and name "cart"; "/cart" has one segment,
        // so context "" and name "cart"; the relative "cart" takes the request's context path and
        // the name "cart".
        Path path = new Path(portletPath);
        String contextPath = path.isRelative()
                ? getLocalContextPath()
                : path.getLength() == 1 ? "" : path.getParent().asString();
        String portletName = path.isRelative() ? portletPath : path.getName();
        return new PortletId(contextPath, portletName, instanceName);
    }

    private String getLocalContextPath() {
        return _request.getContextPath();
    }

    /**
     * Returns null for no content, so the log shows whether nested content was passed without
     * printing it.
     */
    private static String getPlaceholder(String nestedContent) {
        return (nestedContent == null) ? null : "[...]";
    }
}
