/*
 * Turns a producer's WSRP portlet description into sets and a locale-keyed display map that
 * consumer code can query. The constructor reads the flags, then walks every markup type and adds
 * its mime type, locales, modes and window states to shared sets, so a value named by several
 * markup types appears once. Display name and title go into the same map. The getters return the
 * live sets and map, not copies.
 */
package com.belbelio.pm.wsrp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

import oasis.names.tc.wsrp.v1.types.LocalizedString;
import oasis.names.tc.wsrp.v1.types.MarkupType;

/**
 * A portlet offered by a producer. Mime types, modes, window states and locales are merged over
 * all of its markup types.
 */
public class PortletDescription {
    private final String _handle;
    private final boolean _usesMethodGet;
    private final String _groupId;
    private final boolean _hasUserSpecificState;
    private final Set<String> _mimeTypes = new HashSet<String>();
    private final Set<Locale> _locales = new HashSet<Locale>();
    private final Set<PortletMode> _portletModes = new HashSet<PortletMode>();
    private final Set<WindowState> _windowStates = new HashSet<WindowState>();
    private final Map<Locale, String> _anyDisplay = new HashMap<Locale, String>();

    PortletDescription(oasis.names.tc.wsrp.v1.types.PortletDescription wsrpType) {
        _handle = wsrpType.getPortletHandle();
        _usesMethodGet = TransformerHelper.getBoolean(wsrpType.getUsesMethodGet());
        _groupId = wsrpType.getGroupID();
        _hasUserSpecificState = TransformerHelper.getBoolean(wsrpType.getHasUserSpecificState());
        MarkupType[] markupTypes = wsrpType.getMarkupTypes();
        // The null test sits in the loop condition, so a description without markup types leaves
        // all four sets empty and supportsMimeType returns false for every mime type.
        for (int i = 0; markupTypes != null && i < markupTypes.length; i++) {
            _mimeTypes.add(markupTypes[i].getMimeType());
            _locales.addAll(TransformerHelper.transformLocales(markupTypes[i].getLocales()));
            _portletModes.addAll(TransformerHelper.createPortletModes(markupTypes[i].getModes()));
            _windowStates.addAll(TransformerHelper.createWindowStates(
                markupTypes[i].getWindowStates()));
        }
        // The title wins over the display name where both are given for the same language.
        addDisplay(wsrpType.getDisplayName());
        addDisplay(wsrpType.getTitle());
    }

    private void addDisplay(LocalizedString display) {
        // A null display adds nothing, so a portlet with neither display name nor title has an
        // empty map.
        if (display != null) {
            _anyDisplay.put(new Locale(display.getLang()), display.getValue());
        }
    }

    public String getHandle() {
        return _handle;
    }

    public boolean usesMethodGet() {
        return _usesMethodGet;
    }

    public String getGroupId() {
        return _groupId;
    }

    public boolean hasUserSpecificState() {
        return _hasUserSpecificState;
    }

    public Set<Locale> getLocales() {
        return _locales;
    }

    public Set<PortletMode> getPortletModes() {
        return _portletModes;
    }

    public Set<WindowState> getWindowStates() {
        return _windowStates;
    }

    /**
     * Exact string match against the merged set: "text/html" is true only if some markup type
     * named exactly that.
     */
    public boolean supportsMimeType(String mimeType) {
        return _mimeTypes.contains(mimeType);
    }

    /**
     * Title, or else display name, of the portlet by the locale of its language.
     */
    public Map<Locale, String> getAnyDisplay() {
        return _anyDisplay;
    }

    @Override
    public String toString() {
        // Appends the sets' own toString output with no separators, e.g. handle p1 with one markup
        // type gives "p1[text/html][view][normal][de]".
        return _handle + _mimeTypes + _portletModes + _windowStates + _locales;
    }
}
