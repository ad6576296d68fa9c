/*
 * Builds portlet URLs as strings that encode the target portlet, the requested window state and
 * mode, the concrete URL class and the new parameters. The base comes from OriginalUrl, which uses
 * the failed request's URI when the request carries an HttpError. Parameters of the current GET
 * request are carried in the path. The new parameters follow a question mark and are written in
 * XML form when the response content type is an XML type.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.libs.codec.UrlCodec;
import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.http.RequestParams;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PortletInstance;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletSecurityException;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PortletUrl implements PortletURL {

    /**
     * Matches application/xml, text/xml and suffixed types such as application/xhtml+xml, but not
     * text/html.
     */
    private static final Pattern XML_MIME_TYPE_PATTERN =
        Pattern.compile("((application)|(text))/([^+]+\\+)?xml");
    private PortalUrl _portalUrl;
    private final PortletInstance _instance;
    private final RequestParams _params;
    private final boolean _isXML;
    private PortletMode _portletMode;
    private WindowState _windowState;
    /**
     * Captured only for GET requests; for other methods it stays null and toString writes a count
     * of 0.
     */
    private final Map<String, String[]> _getParams;

    protected PortletUrl(
        HostContext hostContext,
        HttpServletRequest request,
        HttpServletResponse response,
        PortletInstance instance)
    {
        _portalUrl = new OriginalUrl(hostContext, request);
        _instance = instance;
        _params = new RequestParams();
        _getParams = "get".equalsIgnoreCase(request.getMethod()) ? request.getParameterMap() : null;
        _portletMode = null;
        _windowState = null;

        String mimeType = HttpUtil.getMimeType(response.getContentType());
        _isXML = XML_MIME_TYPE_PATTERN.matcher(mimeType).matches();
    }

    public void setWindowState(WindowState windowState) throws WindowStateException {
        // Validated against the instance before storing, so a rejected state leaves the previous
        // value in place; the same holds for the portlet mode.
        _instance.assertValidWindowState(windowState);
        _windowState = windowState;
    }

    public void setPortletMode(PortletMode portletMode)
        throws PortletModeException
    {
        _instance.assertValidPortletMode(portletMode);
        _portletMode = portletMode;
    }

    public void setSecure(boolean secure) throws PortletSecurityException {
        try {
            // Replaces the base URL with a variant for the requested scheme; an unsupported scheme
            // comes out as PortletSecurityException with the original exception as its cause.
            _portalUrl = new PortalUrl(_portalUrl, secure);
        } catch (IllegalArgumentException e) {
            throw new PortletSecurityException("protocol not supported: "
                    + HttpUtil.getScheme(secure), e);
        }
    }

    public void setParameter(String name, String value) {
        _params.set(name, value);
    }

    public void setParameter(String name, String[] values) {
        _params.setValues(name, values);
    }

    public void setParameters(Map map) {
        _params.setMap(map);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(_portalUrl.asString());
        buffer.append("/");

        // Counts values, not names, so a parameter with two values adds two segments and adds 2 to
        // the count.
        int getParamCount = 0;
        if (_getParams != null) {
            for (Iterator<String> names = _getParams.keySet().iterator(); names.hasNext();) {
                String name = names.next();
                String[] values = _getParams.get(name);
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    appendGetParam(buffer, name, values[valueIndex]);
                    getParamCount++;
                }
            }
        }
        // Example: a GET request with a=1&a=2, no window state set and mode view gives
        // base/a=1/a=2/2/id/-/view/class, followed by ?x=y if x was set on this URL.
        buffer.append(new Integer(getParamCount).toString());
        buffer.append("/");
        buffer.append(_instance.getId().asString());
        buffer.append("/");
        buffer.append(_windowState == null ? "-" : _windowState.toString());
        buffer.append("/");
        buffer.append(_portletMode == null ? "-" : _portletMode.toString());
        buffer.append("/");
        // Records which subclass, such as RenderUrl, built the URL.
        buffer.append(this.getClass().getName());

        if (!_params.isEmpty()) {
            buffer.append("?");
            buffer.append(_params.asString(_isXML));
        }
        return buffer.toString();
    }

    protected PortalUrl getPortalUrl() {
        return _portalUrl;
    }

    private void appendGetParam(StringBuffer buffer, String name, Object value) {
        buffer.append(UrlCodec.encode(name));
        buffer.append("=");
        buffer.append(UrlCodec.encode(value.toString()));
        buffer.append("/");
    }

    public static class OriginalUrl extends PortalUrl {
        private static final long serialVersionUID = 603L;

        public OriginalUrl(HostContext hostContext, HttpServletRequest request) {
            super(hostContext, request);
        }

        protected String getRequestedPath(HttpServletRequest request) {
            // When an HttpError is present, the path comes from the original request URI minus the
            // context path: context /app with URI /app/page/x gives /page/x. If the URI lies
            // outside the context path, or there is no error, the normal path is used.
            HttpError error = HttpError.extractFrom(request);
            if (error != null) {
                String originalUri = error.getRequestUri();

                if (originalUri.startsWith(request.getContextPath())) {
                    return originalUri.substring(request.getContextPath().length());
                }
            }
            return super.getRequestedPath(request);
        }
    }
}
