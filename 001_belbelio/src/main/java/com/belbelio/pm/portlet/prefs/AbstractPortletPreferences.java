/*
 * Implements the portlet preferences API over two StringMappings: a replaceable one for values set
 * by the user and a fixed default one, plus a fixed set of read-only keys. Reads look in the user
 * mapping first and fall back to the defaults. Writes and resets touch only the user mapping and
 * refuse read-only keys. The constructor and store both run removeDuplicates on the user mapping
 * against the defaults, and store then hands off to the subclass's storeInternal.
 */
package com.belbelio.pm.portlet.prefs;

import com.belbelio.libs.util.StringMapping;
import com.belbelio.libs.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;

public abstract class AbstractPortletPreferences implements javax.portlet.PortletPreferences {

    private StringMapping _mapping;
    private final StringMapping _defaultMapping;
    private final Set<String> _readOnlyKeys;

    /**
     * Order matters here: duplicates are pruned against the defaults first, and then every
     * read-only key is removed from the user mapping. A loaded value for a read-only key is
     * therefore dropped, and reads of that key fall back to the default.
     */
    public AbstractPortletPreferences(StringMapping mapping, StringMapping defaultMapping, Set<String> readOnlyKeys) {
        _mapping = mapping;
        _defaultMapping = defaultMapping;
        _readOnlyKeys = Collections.unmodifiableSet(readOnlyKeys);
        removeDuplicatedDefaults();
        _mapping.removeAll(_readOnlyKeys);
    }

    protected AbstractPortletPreferences(AbstractPortletPreferences other) {
        this(new StringMapping(other._mapping), other._defaultMapping, other._readOnlyKeys);
    }

    public boolean isReadOnly(String key) {
        assertValidKey(key);
        return _readOnlyKeys.contains(key);
    }

    /**
     * Example: with user mapping {color=red} and defaults {color=blue, size=10}, key color returns
     * red, size returns 10, and any other key returns defaultValue.
     */
    public String getValue(String key, String defaultValue) {
        assertValidKey(key);
        if (_mapping.containsKey(key)) {
            return _mapping.get(key);
        } else if (_defaultMapping.containsKey(key)) {
            return _defaultMapping.get(key);
        } else {
            return defaultValue;
        }
    }

    public String[] getValues(String key, String[] defaultValues) {
        assertValidKey(key);
        if (_mapping.containsKey(key)) {
            return _mapping.getValues(key);
        } else if (_defaultMapping.containsKey(key)) {
            return _defaultMapping.getValues(key);
        } else {
            return defaultValues;
        }
    }

    public void setValue(String key, String value) throws ReadOnlyException {
        assertValidKey(key);
        assertIsWritable(key);
        _mapping.set(key, value);
    }

    public void setValues(String key, String[] values) throws ReadOnlyException {
        assertValidKey(key);
        assertIsWritable(key);
        _mapping.setValues(key, values);
    }

    public Enumeration<String> getNames() {
        return Collections.enumeration(getAllKeys());
    }

    /**
     * Defaults go in first so that user entries with the same key overwrite them; the returned map
     * cannot be modified.
     */
    public Map<String, String[]> getMap() {
        final Map<String, String[]> result = new HashMap<String, String[]>();
        result.putAll(_defaultMapping.getMap());
        result.putAll(_mapping.getMap());
        return Collections.unmodifiableMap(result);
    }

    /**
     * Removing the user entry makes later reads fall back to the default, or to the caller's value
     * if there is no default.
     */
    public void reset(String key) throws ReadOnlyException {
        assertValidKey(key);
        assertIsWritable(key);
        _mapping.remove(key);
    }

    /**
     * Unlike reset(key), this checks no read-only key and clears the whole user mapping.
     */
    public void reset() {
        _mapping.clear();
    }

    public final void store() throws IOException, ValidatorException {
        removeDuplicatedDefaults();
        storeInternal();
    }

    protected abstract void storeInternal() throws IOException, ValidatorException;

    private void removeDuplicatedDefaults() {
        _mapping.removeDuplicates(_defaultMapping);
    }

    @Override
    public String toString() {
        return Util.getClassName(getClass()) + "[" + _mapping + ", " + _defaultMapping + ", " + _readOnlyKeys + "]";
    }

    protected StringMapping getMapping() {
        return _mapping;
    }

    protected void setMapping(StringMapping mapping) {
        _mapping = mapping;
    }

    protected StringMapping getDefaultMapping() {
        return _defaultMapping;
    }

    private Set<String> getAllKeys() {
        final HashSet<String> allKeys = new HashSet<String>(_mapping.getKeys());
        allKeys.addAll(_defaultMapping.getKeys());
        return allKeys;
    }

    private void assertValidKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
    }

    private void assertIsWritable(String key) throws ReadOnlyException {
        if (isReadOnly(key)) {
            throw new ReadOnlyException("cannot change preference: " + key);
        }
    }

}
