/*
 * Reads, once in the constructor, what a WSRP getMarkup call needs from the current portlet
 * request and the portal context, and converts it to the WSRP MarkupParams type on demand. Every
 * value is copied into a final field, so toWsrpType sends what the request held at construction.
 * Locales and mime types become string arrays through
 * RemotePortletsWebservice.transformListToStringArray. Modes and window states are converted one
 * by one with TransformerHelper.toString. The four public getters expose the captured mode, state,
 * locales and mime types to other consumer code.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.PmPortalContext;
import com.belbelio.pm.portlet.PmPortletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

import oasis.names.tc.wsrp.v1.types.ClientData;

/**
 * What the consumer asks the producer's markup for, taken from the current portlet request: mode,
 * window state, locales, mime types and the navigational state the request carries.
 */
public class MarkupParams {
    private final boolean _secure;
    private final List<Locale> _locales;
    private final List<String> _mimeTypes;
    private final PortletMode _portletMode;
    private final WindowState _windowState;
    private final String _navigationalState;
    private final String _userAgent;
    private final List<PortletMode> _validNewModes;
    private final List<WindowState> _validNewWindowStates;

    /**
     * Suppresses the unchecked conversions of the enumerations read below into typed lists.
     */
    @SuppressWarnings("unchecked")
    public MarkupParams(PmPortalContext context, PmPortletRequest request) {
        _secure = request.isSecure();
        // Collections.list copies the enumeration into a new list in enumeration order, so the
        // order of the request's locales reaches the producer unchanged.
        _locales = Collections.list(request.getLocales());
        _mimeTypes = Collections.list(request.getResponseContentTypes());
        _portletMode = request.getPortletMode();
        _windowState = request.getWindowState();
        // Null when the request carries no such parameter; it is passed to the producer as it is.
        _navigationalState = request.getParameter(Constants.WSRP_PARAMETER_NAVIGATIONAL_STATE);
        // HttpServletRequest.getHeader returns null when the header is absent, and the null then
        // goes into ClientData.
        _userAgent = request.getServletRequest().getHeader("User-Agent");
        // The producer may switch the portlet only to modes and states the portal supports.
        _validNewModes = Collections.list(context.getSupportedPortletModes());
        _validNewWindowStates = Collections.list(context.getSupportedWindowStates());
    }

    public List<String> getMimeTypes() {
        return _mimeTypes;
    }

    public PortletMode getPortletMode() {
        return _portletMode;
    }

    public List<Locale> getLocales() {
        return _locales;
    }

    public WindowState getWindowState() {
        return _windowState;
    }

    /**
     * Each call builds a new WSRP object from the captured fields.
     */
    oasis.names.tc.wsrp.v1.types.MarkupParams toWsrpType() {
        oasis.names.tc.wsrp.v1.types.MarkupParams result =
            new oasis.names.tc.wsrp.v1.types.MarkupParams();
        result.setSecureClientCommunication(_secure);
        result.setLocales(RemotePortletsWebservice.transformListToStringArray(_locales));
        result.setMimeTypes(RemotePortletsWebservice.transformListToStringArray(_mimeTypes));
        result.setMode(TransformerHelper.toString(_portletMode));
        result.setWindowState(TransformerHelper.toString(_windowState));
        result.setNavigationalState(_navigationalState);
        ClientData clientData = new ClientData();
        clientData.setUserAgent(_userAgent);
        result.setClientData(clientData);
        // Arrays are sized from the lists, so an empty list gives an empty array, not null.
        String[] modes = new String[_validNewModes.size()];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = TransformerHelper.toString(_validNewModes.get(i));
        }
        result.setValidNewModes(modes);
        String[] states = new String[_validNewWindowStates.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = TransformerHelper.toString(_validNewWindowStates.get(i));
        }
        result.setValidNewWindowStates(states);
        return result;
    }
}
