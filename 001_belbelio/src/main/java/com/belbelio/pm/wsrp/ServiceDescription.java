/*
 * Holds what a WSRP producer reports about itself: whether consumers must register, which portlets
 * it offers, which init-cookie protocol it needs, and which custom portlet modes and window states
 * it defines. Instances come from the public constructors or from the package-private one, which
 * converts the generated WSRP v1 type through TransformerHelper. All fields are final, so a
 * refreshed description is a new object.
 */
package com.belbelio.pm.wsrp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

public class ServiceDescription {
    private final boolean _requiresRegistration;
    private final List<PortletDescription> _offeredPortlets;
    private final CookieProtocol _requiresInitCookie;
    private final Set<PortletMode> _customPortletModes;
    private final Set<WindowState> _customWindowStates;

    /**
     * The mode and state collections are copied into new HashSets, so later changes to the
     * arguments do not show here and equal entries collapse; the portlet list is stored as passed.
     */
    public ServiceDescription(
            boolean requiresRegistration,
            List<PortletDescription> offeredPortlets,
            CookieProtocol requiresInitCookie,
            Collection<PortletMode> customPortletModes,
            Collection<WindowState> customWindowStates) {
        _requiresRegistration = requiresRegistration;
        _offeredPortlets = offeredPortlets;
        _requiresInitCookie = requiresInitCookie;
        _customPortletModes = new HashSet<PortletMode>(customPortletModes);
        _customWindowStates = new HashSet<WindowState>(customWindowStates);
    }

    public ServiceDescription(
            boolean requiresRegistration,
            List<PortletDescription> offeredPortlets,
            boolean requiresInitCookie) {
        // A true flag maps to CookieProtocol.USER and false to null, which WSRPService reads as no
        // init cookie needed; custom modes and states start empty.
        this(requiresRegistration,
            offeredPortlets,
            requiresInitCookie ? CookieProtocol.USER : null,
            Collections.<PortletMode>emptySet(),
            Collections.<WindowState>emptySet());
    }

    /**
     * Missing offered portlets or missing custom mode and state descriptions in the WSRP type
     * become empty collections, because the TransformerHelper methods return empty results for
     * null arrays.
     */
    ServiceDescription(
            oasis.names.tc.wsrp.v1.types.ServiceDescription wsrpType) {
        this(wsrpType.isRequiresRegistration(),
            TransformerHelper.transformPortletDescriptionList(wsrpType.getOfferedPortlets()),
            CookieProtocol.fromWsrpType(wsrpType.getRequiresInitCookie()),
            TransformerHelper.createPortletModes(
                TransformerHelper.transformItemDescriptionList(wsrpType.getCustomModeDescriptions())),
            TransformerHelper.createWindowStates(
                TransformerHelper.transformItemDescriptionList(wsrpType.getCustomWindowStateDescriptions())));
    }

    public boolean requiresRegistration() {
        return _requiresRegistration;
    }

    public List<PortletDescription> getOfferedPortlets() {
        return _offeredPortlets;
    }

    public List<String> getOfferedPortletHandles() {
        List<String> result = new ArrayList<String>();
        for (PortletDescription portlet : _offeredPortlets) {
            result.add(portlet.getHandle());
        }
        return result;
    }

    /**
     * Linear search by handle; with duplicate handles the first in list order wins, and null comes
     * back when nothing matches.
     */
    public PortletDescription getOfferedPortlet(String handle) {
        for (PortletDescription portlet : _offeredPortlets) {
            if (portlet.getHandle().equals(handle)) {
                return portlet;
            }
        }
        return null;
    }

    public CookieProtocol requiresInitCookie() {
        return _requiresInitCookie;
    }

    public Set<PortletMode> getCustomPortletModes() {
        return _customPortletModes;
    }

    public Set<WindowState> getCustomWindowStates() {
        return _customWindowStates;
    }
}
