/*
 * Records the outcome of a portlet action: either a redirect URL, or changes to the instance's
 * window state, portlet mode and render parameters. The two paths exclude each other. Any state
 * change after sendRedirect throws a StateViolation, and so does sendRedirect after a state
 * change. If no redirect was set, getRedirectUrl falls back to the URL derived from the
 * RequestUrl.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.libs.util.Util;
import com.belbelio.pm.portlet.ArgumentViolation;
import com.belbelio.pm.portlet.PmActionResponse;
import com.belbelio.pm.portlet.PortletContainerException;
import com.belbelio.pm.portlet.PortletInstance;
import com.belbelio.pm.portlet.StateViolation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ActionResponse extends PortletResponse implements PmActionResponse {

    private static Logger _log = Logger.getLogger(ActionResponse.class);

    private String _redirectUrl = null;
    /**
     * Set by every state-changing method and checked by sendRedirect. A non-null _redirectUrl
     * blocks the state-changing methods in the same way.
     */
    private boolean _isStateChanged = false;

    public ActionResponse(HttpServletResponse response, PortletInstance instance) {
        super(response, instance);
    }

    /**
     * The flag is set before the instance is asked to change, so even a rejected window state
     * counts as a change and blocks a later redirect.
     */
    public void setWindowState(WindowState windowState) throws WindowStateException {
        setStateChanged();
        getInstance().setWindowState(windowState);
    }

    public void setPortletMode(PortletMode portletMode) throws PortletModeException {
        setStateChanged();
        getInstance().setPortletMode(portletMode);
    }

    public void sendRedirect(String url) {
        assertStateNotChanged();
        assertValidRedirectUrl(url);
        _redirectUrl = url;
    }

    public void setRenderParameters(Map map) {
        setStateChanged();
        getInstance().getRenderParams().setMap(map);
    }

    public void setRenderParameter(String name, String value) {
        _log.debug("setRenderParameter: " + name + ", " + value);
        setStateChanged();
        getInstance().getRenderParams().set(name, value);
    }

    public void setRenderParameter(String name, String[] values) {
        _log.debug("setRenderParameter: " + name + ", " + Util.asList(values));
        setStateChanged();
        getInstance().getRenderParams().setValues(name, values);
    }

    /**
     * Returns the portlet's explicit redirect if one was sent, otherwise the URL the RequestUrl
     * produces.
     */
    public String getRedirectUrl(RequestUrl requestUrl) throws PortletContainerException {
        return _redirectUrl != null ? _redirectUrl : requestUrl.getRedirectUrl();
    }

    private void assertValidRedirectUrl(String urlString) {
        try {
            if (urlString == null || !hasAbsolutePath(urlString)) {
                throw new ArgumentViolation(
                        "lxv", "redirect url path must be absolute: " + urlString);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("malformed url: " + urlString);
        }
    }

    private boolean hasAbsolutePath(String urlString) throws URISyntaxException {
        URI uri = new URI(urlString);
        // opaque URIs (e.g. "mailto:...") have no path
        return uri.getPath() != null && uri.getPath().startsWith("/");
    }

    private void setStateChanged() {
        if (_redirectUrl != null) {
            throw new StateViolation(
                    "lxxiv, lxix", "must not change portlet state after redirect has been sent");
        }
        _isStateChanged = true;
    }

    private void assertStateNotChanged() {
        if (_isStateChanged) {
            throw new StateViolation("lxvi", "must not send redirect after portlet state has been changed");
        }
    }
}
