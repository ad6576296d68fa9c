package com.belbelio.pm.test;

import com.belbelio.libs.http.HttpUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Wrapping request for preparing an error request.
 */
public class MockHttpErrorRequest extends HttpServletRequestWrapper {

    /** The path of the error page. */
    private final String _errorPage;

    /**
     * Creates an mock error request based on the given <var>err</var> and a
     * default status code (500) and error message.
     */
    public MockHttpErrorRequest(
        HttpServletRequest req, Throwable err, String errorPage)
    {
        // Fixed status 500. The message comes from the throwable and may be null. The exception
        // attribute is set on the wrapped request.
        this(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err.getMessage(), errorPage);
        req.setAttribute("javax.servlet.error.exception", err);
    }

    /**
     * Creates an mock error request based on the given <var>req</var> and an
     * explicit status code and error message.
     */
    public MockHttpErrorRequest(
        HttpServletRequest req, int status, String message, String errorPage)
    {
        super(req);
        _errorPage = errorPage;
        // The servlet error attributes are set on the wrapped request. The wrapper delegates
        // attribute access, so they are visible through it as well.
        req.setAttribute("javax.servlet.error.status_code", new Integer(status));
        req.setAttribute("javax.servlet.error.message", message);
        // Computed from the wrapped request, not from this wrapper, so the original path is
        // recorded rather than the error page.
        req.setAttribute("javax.servlet.error.request_uri", HttpUtil.getRequestedPath(req));
    }

    /**
     * The wrapper poses as a request to the error page: no path info, query or parameters, and the
     * error page as servlet path.
     */
    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        throw new UnsupportedOperationException("getPathTranslated not implemented");
    }

    public String getQueryString() {
        return null;
    }

    /**
     * The URI and URL accessors throw, so code under test must not call them on an error request.
     */
    public String getRequestURI() {
        throw new UnsupportedOperationException("getRequestURI not implemented");
    }

    public StringBuffer getRequestURL() {
        throw new UnsupportedOperationException("getRequestURL not implemented");
    }

    public String getServletPath() {
        return _errorPage;
    }

    public String getParameter(String name) {
        return null;
    }

    public Map<String, String[]> getParameterMap() {
        return Collections.emptyMap();
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(Collections.<String>emptySet());
    }

    public String[] getParameterValues(String name) {
        return null;
    }

}
