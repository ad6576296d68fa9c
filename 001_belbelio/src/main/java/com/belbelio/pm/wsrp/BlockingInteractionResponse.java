/*
 * Holds the outcome of a WSRP performBlockingInteraction call: a redirect URL and/or an update.
 * The update carries a new portlet context, navigational state, window state and portlet mode. It
 * also holds the markup and session contexts passed to MarkupResponse. The public constructor
 * takes these values directly, while the package-private one converts the generated WSRP v1 type
 * and maps each absent part to null. All fields are final, so an instance does not change once
 * built.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.CustomPortletMode;
import com.belbelio.pm.portlet.CustomWindowState;

import java.net.URI;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

import oasis.names.tc.wsrp.v1.types.UpdateResponse;

public class BlockingInteractionResponse extends MarkupResponse {

    private final URI _redirectUrl;
    private final PortletContext _portletContext;
    private final String _navigationalState;
    private final WindowState _windowState;
    private final PortletMode _portletMode;

    public BlockingInteractionResponse(URI redirectUrl, SessionContext sessionContext,
            PortletContext portletContext, MarkupContext markupContext, String navigationalState,
            WindowState windowState, PortletMode portletMode)
    {
        super(markupContext, sessionContext);
        _redirectUrl = redirectUrl;
        _portletContext = portletContext;
        _navigationalState = navigationalState;
        _windowState = windowState;
        _portletMode = portletMode;
    }

    /**
     * When the WSRP response has no update response, every update field is null and null is passed
     * for both contexts. Only the redirect URL can then be set.
     */
    BlockingInteractionResponse(
            oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse wsrpType)
    {
        // The context helpers are static because they run as arguments to the super call, where
        // instance methods cannot be used yet.
        super(
                createMarkupContext(wsrpType.getUpdateResponse()),
                createSessionContext(wsrpType.getUpdateResponse()));
        _redirectUrl = wsrpType.getRedirectURL() == null
                ? null
                : URI.create(wsrpType.getRedirectURL());
        UpdateResponse updateResponse = wsrpType.getUpdateResponse();
        if (updateResponse == null) {
            _portletContext = null;
            _navigationalState = null;
            _windowState = null;
            _portletMode = null;
        } else {
            _portletContext = updateResponse.getPortletContext() == null
                    ? null
                    : new PortletContext(updateResponse.getPortletContext());
            _navigationalState = updateResponse.getNavigationalState();
            _windowState = updateResponse.getNewWindowState() == null
                    ? null
                    : CustomWindowState.create(updateResponse.getNewWindowState());
            _portletMode = updateResponse.getNewMode() == null
                    ? null
                    : CustomPortletMode.create(updateResponse.getNewMode());
        }
    }

    private static SessionContext createSessionContext(UpdateResponse updateResponse) {
        // Null when either the update response or its session context is missing.
        return updateResponse == null || updateResponse.getSessionContext() == null
                ? null
                : new SessionContext(updateResponse.getSessionContext());
    }

    private static MarkupContext createMarkupContext(UpdateResponse updateResponse) {
        // Null when either the update response or its markup context is missing.
        return updateResponse == null || updateResponse.getMarkupContext() == null
                ? null
                : new MarkupContext(updateResponse.getMarkupContext());
    }

    public String getNavigationalState() {
        return _navigationalState;
    }

    public PortletContext getPortletContext() {
        return _portletContext;
    }

    public PortletMode getPortletMode() {
        return _portletMode;
    }

    public URI getRedirectUrl() {
        return _redirectUrl;
    }

    public WindowState getWindowState() {
        return _windowState;
    }
}
