/*
 * Answers portlet modes and window states by name, ignoring case. Both maps are built once in the
 * constructor: first the defaults from CustomPortletMode and CustomWindowState, then the
 * configured custom names, each keyed by its lower-cased toString. Name lookups throw the portlet
 * API exceptions for unknown names, while the object checks search the map values. User attributes
 * go through a filtering wrapper that forwards only the configured attribute names to the real
 * mapper. Portal properties are always empty and the portal info is a fixed string.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.user.AttributeMapper;
import com.belbelio.pm.user.User;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * The portal context which provides information to the portlet about its portal environment.
 */
public class PortalContext implements PmPortalContext {

    /**
     * Keys are lower-cased mode names; a custom name equal to a default one, ignoring case,
     * replaces that default entry.
     */
    private final Map<String, PortletMode> _portletModes;

    private final Map<String, WindowState> _windowStates;

    private final AttributeMapper _userAttributeMapper;

    private final Set<String> _availableContentTypes;

    public PortalContext(
        Set<String> customPortletModes, Set<String> customWindowStates,
        AttributeMapper userAttributeMapper, Set<String> userAttributes, Set<String> availableContentTypes) {
        _portletModes = createMap(CustomPortletMode.DEFAULT_PORTLET_MODES);
        for (String name : customPortletModes) {
            PortletMode mode = CustomPortletMode.create(name);
            // The key is the created mode's own toString, lower-cased. For example, a mode whose
            // toString is Config is stored under config, so getPortletMode finds it for CONFIG or
            // config.
            _portletModes.put(normalize(mode.toString()), mode);
        }

        _windowStates = createMap(CustomWindowState.DEFAULT_WINDOW_STATES);
        for (String name : customWindowStates) {
            WindowState state = CustomWindowState.create(name);
            _windowStates.put(normalize(state.toString()), state);
        }

        // Wrapped so portlets only see attributes named in userAttributes, whatever the underlying
        // mapper could supply.
        _userAttributeMapper = new FilterAttributeMapper(userAttributeMapper, userAttributes);

        _availableContentTypes = availableContentTypes;
    }

    public Enumeration<PortletMode> getSupportedPortletModes() {
        return Collections.enumeration(_portletModes.values());
    }

    public PortletMode getPortletMode(String name) throws PortletModeException {
        // Validation and lookup both normalize, so an unknown name throws instead of returning
        // null; the exception carries a PortletMode built from the raw name.
        if (!isValidPortletMode(name)) {
            throw new PortletModeException("invalid portlet mode: " + name, new PortletMode(name));
        }
        return _portletModes.get(normalize(name));
    }

    public boolean isValidPortletMode(String name) {
        return _portletModes.containsKey(normalize(name));
    }

    public boolean isValidPortletMode(PortletMode mode) {
        // Matches by the mode object's equals across all values, a linear scan, unlike the name
        // form, which is a key lookup.
        return _portletModes.containsValue(mode);
    }

    public Enumeration<WindowState> getSupportedWindowStates() {
        return Collections.enumeration(_windowStates.values());
    }

    public WindowState getWindowState(String name) throws WindowStateException {
        if (!isValidWindowState(name)) {
            throw new WindowStateException("invalid window state: " + name, new WindowState(name));
        }
        return _windowStates.get(normalize(name));
    }

    public boolean isValidWindowState(String name) {
        return _windowStates.containsKey(normalize(name));
    }

    public boolean isValidWindowState(WindowState state) {
        return _windowStates.containsValue(state);
    }

    public String getProperty(String name) {
        // No portal properties are offered: every name yields null and the name enumeration is
        // empty.
        return null;
    }

    public Enumeration<String> getPropertyNames() {
        return Collections.enumeration(Collections.<String>emptySet());
    }

    /**
     * Returns "Belbelio Portal Manager".
     */
    public String getPortalInfo() {
        return "Belbelio Portal Manager";
    }

    public AttributeMapper getUserAttributeMapper() {
        return _userAttributeMapper;
    }

    public Set<String> getAvailableContentTypes() {
        return _availableContentTypes;
    }

    @Override
    public String toString() {
        return getPortalInfo() + ", modes=" + _portletModes.keySet()
            + ", states=" + _windowStates.keySet();
    }

    /**
     * Shared by both maps; each default is keyed by its lower-cased toString, the same key form
     * that normalize produces for lookups.
     */
    private static <V> Map<String, V> createMap(V[] objects) {
        Map<String, V> result = new HashMap<String, V>();
        for (int i = 0; i < objects.length; i++) {
            V v = objects[i];
            result.put(normalize(v.toString()), v);
        }
        return result;
    }

    static String normalize(String name) {
        // Null passes through as null, and no key in the maps is null, so a validity check on a
        // null name returns false; toLowerCase uses the JVM default locale.
        return name == null ? null : name.toLowerCase();
    }

    private static class FilterAttributeMapper implements AttributeMapper {

        private final AttributeMapper _delegate;
        private final Set<String> _definedAttributeNames;

        public FilterAttributeMapper(
            AttributeMapper delegate, Set<String> definedAttributeNames) {
            _delegate = delegate;
            _definedAttributeNames = definedAttributeNames;
        }

        public String getAttribute(User user, String attributeName) {
            // A name outside the configured set returns null without consulting the delegate, even
            // if the delegate could supply a value for it.
            if (_definedAttributeNames.contains(attributeName)) {
                return _delegate.getAttribute(user, attributeName);
            }
            return null;
        }

        public Set<String> getAttributeNames() {
            // Reports the configured set, not the delegate's own names, so the two can differ.
            return _definedAttributeNames;
        }
    }
}
