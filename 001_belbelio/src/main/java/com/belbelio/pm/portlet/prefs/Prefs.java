package com.belbelio.pm.portlet.prefs;

import com.belbelio.libs.util.StringMapping;

import java.util.Set;

/**
 * minimal preferences implementation for tests; storing has no effect
 */
public class Prefs extends AbstractPortletPreferences {

    public Prefs(StringMapping mapping, StringMapping defaultMapping, Set readOnlyKeys) {
        super(mapping, defaultMapping, readOnlyKeys);
    }

    public Prefs(Prefs other) {
        super(other);
    }

    /**
     * Nothing is persisted, but store() still drops values equal to their defaults.
     */
    protected void storeInternal() {
        // do nothing
    }
}
