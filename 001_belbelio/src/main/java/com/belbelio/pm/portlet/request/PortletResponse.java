/*
 * Base for portlet responses that holds the servlet response and portlet instance for subclasses.
 * Property calls are accepted and ignored, and URL encoding goes to the servlet response after the
 * path is checked.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.portlet.PmPortletResponse;
import com.belbelio.pm.portlet.PortletInstance;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;

public abstract class PortletResponse implements PmPortletResponse {

    private final HttpServletResponse _servletResponse;
    private final PortletInstance _instance;

    protected PortletResponse(HttpServletResponse response, PortletInstance instance) {
        _servletResponse = response;
        _instance = instance;
    }

    public HttpServletResponse getServletResponse() {
        return _servletResponse;
    }

    protected PortletInstance getInstance() {
        return _instance;
    }

    public void addProperty(String name, String value) {
    }

    public void setProperty(String name, String value) {
    }

    public String encodeURL(String path) {
        if (!isAbsolutePath(path) && !isFullyQualifiedUrl(path)) {
            throw new IllegalArgumentException(
                    "argument must be absolute path or fully qualified url, arg='" + path + "'");
        }
        return _servletResponse.encodeURL(path);
    }

    private boolean isAbsolutePath(String path) {
        return path != null && path.startsWith("/");
    }

    private boolean isFullyQualifiedUrl(String url) {
        try {
            // A string that can't be parsed as a URI counts as not fully qualified instead of
            // raising an error.
            return (new URI(url)).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
