/*
 * Describes one preference from a portlet definition: a name, an ordered list of values and a
 * read-only flag. PortletPreferences turns these into default values and read-only keys.
 */
package com.belbelio.pm.portlet.config;

import java.util.List;

/**
 * Configuration class for a single portlet preference.
 */
public class Preference {
    private String _name;
    /**
     * Null means the preference contributes no default, while an empty list still yields an empty
     * default array.
     */
    private List<String> _values;
    private boolean _isReadOnly;

    public Preference() {
        _isReadOnly = false;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public List<String> getValues() {
        return _values;
    }

    public void setValues(List<String> values) {
        _values = values;
    }

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        _isReadOnly = readOnly;
    }

    public String toString() {
        return "PreferenceDefinition[" +
                _name + ", " +
                _values + ", " +
                _isReadOnly +
                "]";
    }
}
