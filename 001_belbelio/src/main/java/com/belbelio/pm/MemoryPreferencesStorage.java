/*
 * Keeps portlet preferences in a map in memory, keyed by PreferencesId. Every method is
 * synchronized on the instance. store keeps a shallow copy of the given map, so later changes to
 * the caller's map are not seen, though its value arrays are shared. load returns the stored map
 * itself, or an empty map for unknown keys.
 */
package com.belbelio.pm;

import com.belbelio.pm.portlet.prefs.PreferencesId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryPreferencesStorage implements PreferencesStorage {

    private Map<PreferencesId, Map<String, String[]>> _map =
            new HashMap<PreferencesId, Map<String, String[]>>();

    public synchronized Map<String, String[]> load(PreferencesId key) {
        Map<String, String[]> result = _map.get(key);
        return result == null ? Collections.<String, String[]>emptyMap() : result;
    }

    public synchronized void store(PreferencesId key, Map<String, String[]> data) {
        _map.put(key, new HashMap<String, String[]>(data));
    }
    
    public synchronized void reset() {
        _map.clear();
    }

}
