/*
 * Keeps portlet preferences in the java.util.prefs user tree under this class's package, with one
 * node per preferences id. Inside that node, each preference key is a child node whose values are
 * stored under the keys "0", "1" and so on. store removes the id's whole node, rebuilds it from
 * the map and flushes it, while load walks the child nodes back into a map. Both methods are
 * synchronized on the instance, so threads sharing one instance never interleave a load with a
 * store.
 */
package com.belbelio.pm;

import com.belbelio.libs.util.StringMapping;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.portlet.prefs.PreferencesId;

import java.util.Iterator;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilesystemPreferencesStorage implements PreferencesStorage {

    private static Log _log = LogFactory.getLog(FilesystemPreferencesStorage.class);

    @Override
    public synchronized Map<String, String[]> load(PreferencesId key) throws StorageException {
        try {
            _log.debug("loading: " + key);
            StringMapping result = new StringMapping();
            Preferences node = getNode(key.asString());
            String[] keys = node.childrenNames();
            for (int i = 0; i < keys.length; i++) {
                result.setValues(keys[i], loadValues(node, keys[i]));
            }
            return result.getMap();
        } catch (BackingStoreException e) {
            throw new StorageException("cannot load preferences for key: " + key, e);
        }
    }

    @Override
    public synchronized void store(PreferencesId key, Map<String, String[]> data) throws StorageException {
        _log.debug("storing: " + key);
        try {
            // Removing the old node first drops any keys not present in data.
            removeNode(key.asString());
            Preferences node = getNode(key.asString());
            Iterator<Map.Entry<String, String[]>> i = data.entrySet().iterator();
            while (i.hasNext()) {
                storeEntry(node, i.next());
            }
            node.flush();
        } catch (BackingStoreException e) {
            throw new StorageException("cannot store preferences for key: " + key, e);
        }
    }

    private String[] loadValues(Preferences node, String key) throws BackingStoreException {
        Preferences keyNode = node.node(key);
        // The number of stored keys sets the array length, and values are then read by index. An
        // index missing from that range leaves a null slot.
        String[] values = new String[keyNode.keys().length];
        for (int j = 0; j < values.length; j++) {
            values[j] = keyNode.get(String.valueOf(j), null);
        }
        return values;
    }

    private void storeEntry(Preferences parent, Map.Entry<String, String[]> entry) {
        Preferences node = parent.node(entry.getKey());
        String[] values = entry.getValue();
        for (int j = 0; j < values.length; j++) {
            node.put(String.valueOf(j), values[j]);
        }
    }

    private void removeNode(String key) throws BackingStoreException {
        Preferences node = getNode(key);
        node.removeNode();
        node.flush();
    }

    Preferences getNode(String key) {
        // the node is named by the MD5 digest of the key
        String shortKey = Util.getMd5Digest(key);
        return Preferences.userNodeForPackage(getClass()).node(shortKey);
    }

}
