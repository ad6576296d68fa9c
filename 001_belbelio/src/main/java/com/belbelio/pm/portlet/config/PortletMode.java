/*
 * Describes a custom portlet mode by name plus a set of localized description items, and exposes
 * the name through Named; both values stay null until set.
 */
package com.belbelio.pm.portlet.config;

import java.util.Set;

/**
 * Configuration class for a custom portlet mode.
 */
public class PortletMode implements Named {
    private Set<TextItem> _descriptions;
    private String _name;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Set<TextItem> getDescriptions() {
        return _descriptions;
    }

    public void setDescriptions(Set<TextItem> descriptions) {
        _descriptions = descriptions;
    }
}
