/*
 * Groups a portlet's preference entries with the class name of an optional PreferencesValidator.
 * Both are null until set; PortletPreferences reads a null set as no preferences and a null class
 * name as no validator.
 */
package com.belbelio.pm.portlet.config;

import java.util.Set;

/**
 * Configuration class for the preferences set of a portlet.
 */
public class PreferencesDefinition {
    private Set<Preference> _preferences;
    private String _validatorClassName;

    public Set<Preference> getPreferences() {
        return _preferences;
    }

    public void setPreferences(Set<Preference> preferences) {
        _preferences = preferences;
    }

    public String getValidatorClassName() {
        return _validatorClassName;
    }

    public void setValidatorClassName(String className) {
        _validatorClassName = className;
    }

    public String toString() {
        return "PreferencesDefinition[" +
                _preferences + ", " +
                _validatorClassName +
                "]";
    }

}
