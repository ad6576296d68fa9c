package com.belbelio.libs.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps string keys to string arrays, as portlet preferences do. A key may map to null.
 */
public class StringMapping {

    private final Map<String, String[]> _map;

    public StringMapping() {
        _map = new LinkedHashMap<String, String[]>();
    }

    /**
     * Copies the given map; later changes to either do not affect the other.
     */
    public StringMapping(Map<String, String[]> map) {
        _map = new LinkedHashMap<String, String[]>(map);
    }

    /**
     * Copies the given mapping; later changes to either do not affect the other.
     */
    public StringMapping(StringMapping mapping) {
        this(mapping._map);
    }

    public boolean containsKey(String key) {
        return _map.containsKey(key);
    }

    /**
     * The first value of the key, or null if the key is missing or has no values.
     */
    public String get(String key) {
        String[] values = _map.get(key);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getValues(String key) {
        return _map.get(key);
    }

    public void set(String key, String value) {
        _map.put(key, new String[] {value});
    }

    public void setValues(String key, String[] values) {
        _map.put(key, values);
    }

    public void remove(String key) {
        _map.remove(key);
    }

    public void removeAll(Set<String> keys) {
        _map.keySet().removeAll(keys);
    }

    public void clear() {
        _map.clear();
    }

    /**
     * Removes every entry whose values equal those of the same key in the defaults.
     */
    public void removeDuplicates(StringMapping defaults) {
        for (Iterator<Map.Entry<String, String[]>> i = _map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String[]> entry = i.next();
            if (defaults.containsKey(entry.getKey())
                    && Arrays.equals(entry.getValue(), defaults.getValues(entry.getKey()))) {
                i.remove();
            }
        }
    }

    /**
     * A copy of the entries.
     */
    public Map<String, String[]> getMap() {
        return new LinkedHashMap<String, String[]>(_map);
    }

    public Set<String> getKeys() {
        return _map.keySet();
    }

    /**
     * For example "{a=[x, y], b=null}".
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("{");
        for (Iterator<Map.Entry<String, String[]>> i = _map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String[]> entry = i.next();
            result.append(entry.getKey()).append('=').append(Util.asList(entry.getValue()));
            if (i.hasNext()) {
                result.append(", ");
            }
        }
        return result.append('}').toString();
    }

}
