/*
 * Models one portal address built from a servlet request: the context path, an internal URL prefix
 * taken from a request attribute, and the document path left after the prefixes are stripped, with
 * scheme, host and port looked up in a HostContext. The copy constructors keep these parts and
 * replace either the document path or the scheme. Results come out as a string (relative, or
 * absolute once the scheme differs from the source), as a java.net.URL, or as an internal path
 * that is built lazily.
 */
package com.belbelio.pm;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.host.HostContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalUrl implements Serializable {
    /**
     * Request attribute with the full URL prefix, which may include the context path; when it is
     * absent the internal URL prefix is empty.
     */
    public static final String REQUEST_ATTRIBUTE_URL_PREFIX =
        PortalUrl.class.getName() + ".urlPrefix";
    /**
     * Request attribute naming a leading part of the requested path that is dropped before the
     * document path is formed.
     */
    public static final String REQUEST_ATTRIBUTE_PATH_PREFIX =
        PortalUrl.class.getName() + ".pathPrefix";

    private static final long serialVersionUID = 603L;

    protected static final Log _log = LogFactory.getLog(PortalUrl.class);

    private final HostContext _hostContext;
    private final String _contextPath;
    private final String _internalUrlPrefix;
    private final Path _documentPath;
    private final boolean _isSecure;
    private final boolean _hasNewProtocol;

    /**
     * Filled on the first getInternalPath call; the copy constructors do not copy it, so each copy
     * computes its own.
     */
    private Path _internalPath;

    protected PortalUrl(HostContext hostContext, HttpServletRequest request) {
        _hostContext = hostContext;
        // Must be assigned before getDocumentPath is called below, because that method strips
        // _internalUrlPrefix from the requested path.
        _internalUrlPrefix = getInternalUrlPrefix(
            request.getContextPath(),
            (String) request.getAttribute(REQUEST_ATTRIBUTE_URL_PREFIX));
        _contextPath = request.getContextPath();
        _isSecure = request.isSecure();
        _hasNewProtocol = false;
        _documentPath =
            getDocumentPath(
                request, (String) request.getAttribute(REQUEST_ATTRIBUTE_PATH_PREFIX));
    }

    public PortalUrl(HostConfig config, HttpServletRequest request)
            throws IOException, InvalidRequestException {
        this(config.getHostContext(request), request);
    }

    public PortalUrl(PortalUrl url, Path documentPath) {
        _hostContext = url._hostContext;
        _contextPath = url._contextPath;
        _internalUrlPrefix = url._internalUrlPrefix;
        _documentPath = documentPath;
        _isSecure = url._isSecure;
        _hasNewProtocol = url._hasNewProtocol;
    }

    /**
     * Throws IllegalArgumentException when the host context does not enable the requested scheme.
     * _hasNewProtocol is true only when the scheme differs from the source instance, e.g. an http
     * source copied with secure=true, and that makes asString absolute.
     */
    public PortalUrl(PortalUrl url, boolean secure) {
        boolean enabled = url.isEnabled(secure);
        _log.debug("isEnabled(" + secure + ") = " + enabled);
        if (!enabled) {
            throw new IllegalArgumentException(
                "protocol not supported: " + HttpUtil.getScheme(secure));
        }
        _hostContext = url._hostContext;
        _contextPath = url._contextPath;
        _internalUrlPrefix = url._internalUrlPrefix;
        _documentPath = url._documentPath;
        _isSecure = secure;
        _hasNewProtocol = _isSecure != url._isSecure;
    }

    public String getUrlPrefix() {
        return _contextPath + _internalUrlPrefix;
    }

    public HostContext getHostContext() {
        return _hostContext;
    }

    public boolean isSecure() {
        return _isSecure;
    }

    public String getProtocol() {
        return HttpUtil.getScheme(_isSecure);
    }

    public String getHost() {
        return _hostContext.getHost(_isSecure);
    }

    public int getPort() {
        return _hostContext.getPort(_isSecure);
    }

    public Path getDocumentPath() {
        return _documentPath;
    }

    public Path getInternalPath() {
        // Concatenates the internal URL prefix, the host's internal path prefix and the document
        // path, e.g. "/p" + "/site" + "/docs/a" gives "/p/site/docs/a".
        if (_internalPath == null) {
            StringBuffer internalPath = new StringBuffer();
            internalPath.append(_internalUrlPrefix);
            internalPath.append(_hostContext.getInternalPathPrefix());
            internalPath.append(_documentPath.asString());
            _internalPath = new Path(internalPath.toString());
        }
        return _internalPath;
    }

    private static String getInternalUrlPrefix(
            String contextPath, String urlPrefix) {
        // With contextPath "/app" and urlPrefix "/app/p" this yields "/p"; an empty context path,
        // or a prefix that does not start with it, leaves urlPrefix unchanged.
        if (urlPrefix != null) {
            if ((contextPath.length() > 0)
                && urlPrefix.startsWith(contextPath)) {
                return urlPrefix.substring(contextPath.length());
            }
            else {
                return urlPrefix;
            }
        }
        return "";
    }

    private Path getDocumentPath(
            HttpServletRequest request, String pathPrefix) {
        String requestedPath = getRequestedPath(request);
        // The path prefix is removed first, then the internal URL prefix, e.g. "/x/p/docs/a" with
        // pathPrefix "/x" and internal prefix "/p" gives "/docs/a"; an empty internal prefix
        // matches every path and removes nothing.
        if (pathPrefix != null
            && requestedPath.startsWith(pathPrefix)) {
            requestedPath = requestedPath.substring(pathPrefix.length());
        }
        if (requestedPath.startsWith(_internalUrlPrefix)) {
            requestedPath =
                requestedPath.substring(_internalUrlPrefix.length());
        }
        return new Path(requestedPath);
    }

    public PortalUrl getContextUrl() {
        return new PortalUrl(this, Path.EMPTY);
    }

    public URL asURL() {
        try {
            // The file part is the context path, the internal URL prefix and the document path; a
            // malformed combination makes this method return null.
            return new URL(
                getProtocol(), getHost(), getPort(),
                getUrlPrefix() + _documentPath.asString());
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    public String asString() {
        StringBuffer buffer = new StringBuffer();
        if (_hasNewProtocol) {
            buffer.append(getProtocol());
            buffer.append("://");
            buffer.append(getHost());
            buffer.append(":");
            buffer.append(getPort());
        }
        buffer.append(getUrlPrefix());
        buffer.append(_documentPath.asString());
        return buffer.toString();
    }

    public byte[] asBytes() {
        return Util.asBytes(this);
    }

    @Override
    public String toString() {
        return Util.getClassName(getClass()) + "[" + asString() + "]";
    }

    private boolean isEnabled(boolean secure) {
        return _hostContext.isEnabled(secure);
    }

    protected String getRequestedPath(HttpServletRequest request) {
        return HttpUtil.getRequestedPath(request);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both go through asURL, so instances with the same scheme, host,
        // port and file are equal whatever their _hasNewProtocol.
        return (obj instanceof PortalUrl)
            ? asURL().equals(((PortalUrl) obj).asURL())
            : false;
    }

    @Override
    public int hashCode() {
        return asURL().hashCode();
    }

}
