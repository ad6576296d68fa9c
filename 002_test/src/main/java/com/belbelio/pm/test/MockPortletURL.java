/*
 * Extends Spring's mock portlet URL so tests can read back the URL type and the last portlet mode
 * and window state that were set. toString returns a fixed path built from the request path
 * instead of a query URL.
 */
package com.belbelio.pm.test;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

public class MockPortletURL extends org.springframework.mock.web.portlet.MockPortletURL {

    private final boolean _isActionURL;
    private final boolean _isRenderURL;
    private final String _requestPath;
    private PortletMode _portletMode;
    private WindowState _windowState;

    public MockPortletURL(PortalContext context, String requestPath, String urlType) {
        super(context, urlType);
        // A urlType other than "action" or "render" leaves both flags false.
        _isActionURL = "action".equals(urlType);
        _isRenderURL = "render".equals(urlType);
        _requestPath = requestPath;
    }

    public boolean isActionURL() {
        return _isActionURL;
    }

    public boolean isRenderURL() {
        return _isRenderURL;
    }

    @Override
    public void setPortletMode(PortletMode mode) throws PortletModeException {
        // The superclass is called first, so a mode it rejects with PortletModeException never
        // reaches the field.
        super.setPortletMode(mode);
        _portletMode = mode;
    }

    /**
     * Null until setPortletMode has succeeded at least once.
     */
    public PortletMode getPortletMode() {
        return _portletMode;
    }

    @Override
    public void setWindowState(WindowState state) throws WindowStateException {
        super.setWindowState(state);
        _windowState = state;
    }

    public WindowState getWindowState() {
        return _windowState;
    }
    
    @Override
    public String toString() {
        // For example, requestPath "/portal" on an action URL gives
        // "/portal/0/com.belbelio.pm.portlet.request.ActionUrl".
        return _requestPath + "/0/com.belbelio.pm.portlet.request."
            + (_isActionURL ? "Action" : "Render") + "Url";
    }
}
