/*
 * Holds the description of one portlet application: an id, a version string, and collections of
 * portlet definitions, custom portlet modes, custom window states and user attributes. The
 * constructor gives each collection an empty HashSet and the version "1.0", leaving only the id
 * null, so callers can add to the collections straight away. Getters return the live collections
 * and setters replace them whole, so whoever fills the object shares its state with every reader.
 */
package com.belbelio.pm.portlet.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Container class holding portlet definitions and other information about a
 * deployed portlet application.
 */
public class PortletApp {
    private String _id;
    private String _version;
    private Collection<PortletDefinition> _portletDefinitions;
    private Set<PortletMode> _customPortletModes;
    private Set<WindowState> _customWindowStates;
    private Set<UserAttribute> _userAttributes;

    /**
     * PortletDefinition, PortletMode, WindowState and UserAttribute define no equals or hashCode,
     * so these HashSets collapse an entry only when the very same instance is added twice.
     */
    public PortletApp() {
        _version = "1.0";
        _portletDefinitions = new HashSet<PortletDefinition>();
        _customPortletModes = new HashSet<PortletMode>();
        _customWindowStates = new HashSet<WindowState>();
        _userAttributes = new HashSet<UserAttribute>();
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public Collection<PortletDefinition> getPortletDefinitions() {
        return _portletDefinitions;
    }
    
    /**
     * Accepts any Collection, including null; toString then prints null in its place.
     */
    public void setPortletDefinitions(Collection<PortletDefinition> portletDefinitions) {
        _portletDefinitions = portletDefinitions;
    }

    public Set<PortletMode> getCustomPortletModes() {
        return _customPortletModes;
    }

    public void setCustomPortletModes(Set<PortletMode> customPortletModes) {
        _customPortletModes = customPortletModes;
    }

    public Set<WindowState> getCustomWindowStates() {
        return _customWindowStates;
    }

    public void setCustomWindowStates(Set<WindowState> customWindowStates) {
        _customWindowStates = customWindowStates;
    }

    public Set<UserAttribute> getUserAttributes() {
        return _userAttributes;
    }
    
    public void setUserAttributes(Set<UserAttribute> userAttributes) {
        _userAttributes = userAttributes;
    }

    public String toString() {
        return "PortletApp[" +
                _id + ", " +
                _version + ", " +
                _portletDefinitions + ", " +
                _customPortletModes + ", " +
                _customWindowStates + ", " +
                _userAttributes +
                "]";
    }
}
