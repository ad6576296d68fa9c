/*
 * Holds the configuration of one portlet: identity, localized descriptions and display names,
 * implementation class name, init parameters, cache expiration, capabilities, locales, resource
 * bundle, infos, preferences and security role references. It is a plain holder with no checks:
 * each getter returns the stored reference and each setter replaces it, null included. The
 * no-argument constructor leaves all references null and the expiration at 0. The three-argument
 * constructor fills only the name, the class name and a single text/html capability.
 */
package com.belbelio.pm.portlet.config;

import java.util.Collections;
import java.util.Set;

/**
 * Configuration class for a single portlet.
 */
public class PortletDefinition {

    private String _id;
    private Set<TextItem> _descriptions;
    private String _name;
    private Set<TextItem> _displayNames;
    private String _portletClassName;
    private Set<InitParam> _initParams;
    /**
     * This is a plain int, so it reads 0 until setExpirationCache is called, and no range is
     * checked.
     */
    private int _expirationCache;
    private Set<PortletCapability> _portletCapabilities;
    private Set<String> _supportedLocales;
    private String _resourceBundle;
    private Set<PortletInfo> _portletInfos;
    /**
     * May stay null; PortletPreferences then builds empty defaults, no read-only keys and no
     * validator.
     */
    private PreferencesDefinition _preferencesDefinition;
    private Set<String> _securityRoleRefs;

    public PortletDefinition() {
    }

    /**
     * Throws NullPointerException if portletClass is null, and keeps only the class name rather
     * than the class. For example, modes {view, edit} yield one capability of text/html with modes
     * view and edit, while every other set stays null.
     */
    public PortletDefinition(String name, Class<?> portletClass, Set<String> portletModeNames) {
        _name = name;
        _portletClassName = portletClass.getName();
        // Collections.singleton is immutable, so adding to getPortletCapabilities() on an object
        // built this way throws UnsupportedOperationException; use setPortletCapabilities to
        // replace the set instead.
        _portletCapabilities = Collections.singleton(new PortletCapability(portletModeNames));
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public Set<TextItem> getDescriptions() {
        return _descriptions;
    }

    public void setDescriptions(Set<TextItem> descriptions) {
        _descriptions = descriptions;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Set<TextItem> getDisplayNames() {
        return _displayNames;
    }

    public void setDisplayNames(Set<TextItem> displayNames) {
        _displayNames = displayNames;
    }

    public String getPortletClassName() {
        return _portletClassName;
    }

    public void setPortletClassName(String className) {
        _portletClassName = className;
    }

    public Set<InitParam> getInitParams() {
        return _initParams;
    }

    public void setInitParams(Set<InitParam> initParams) {
        _initParams = initParams;
    }

    public int getExpirationCache() {
        return _expirationCache;
    }

    public void setExpirationCache(int expirationCache) {
        _expirationCache = expirationCache;
    }

    public Set<PortletCapability> getPortletCapabilities() {
        return _portletCapabilities;
    }

    public void setPortletCapabilities(Set<PortletCapability> portletCapabilities) {
        _portletCapabilities = portletCapabilities;
    }

    public Set<String> getSupportedLocales() {
        return _supportedLocales;
    }

    public void setSupportedLocales(Set<String> supportedLocales) {
        _supportedLocales = supportedLocales;
    }

    public String getResourceBundle() {
        return _resourceBundle;
    }

    public void setResourceBundle(String resourceBundle) {
        _resourceBundle = resourceBundle;
    }

    public Set<PortletInfo> getPortletInfos() {
        return _portletInfos;
    }

    public void setPortletInfos(Set<PortletInfo> portletInfos) {
        _portletInfos = portletInfos;
    }

    public PreferencesDefinition getPreferencesDefinition() {
        return _preferencesDefinition;
    }

    public void setPreferencesDefinition(PreferencesDefinition preferencesDefinition) {
        _preferencesDefinition = preferencesDefinition;
    }

    public Set<String> getSecurityRoleRefs() {
        return _securityRoleRefs;
    }

    public void setSecurityRoleRefs(Set<String> securityRoleRefs) {
        _securityRoleRefs = securityRoleRefs;
    }

    /**
     * Lists all thirteen fields in declaration order and prints null for any unset one.
     */
    public String toString() {
        return "PortletDefinition[" +
                _id + ", " +
                _descriptions + ", " +
                _name + ", " +
                _displayNames + ", " +
                _portletClassName + ", " +
                _initParams + ", " +
                _expirationCache + ", " +
                _portletCapabilities + ", " +
                _supportedLocales + ", " +
                _resourceBundle + ", " +
                _portletInfos + ", " +
                _preferencesDefinition + ", " +
                _securityRoleRefs +
                "]";
    }

}
