/*
 * Stores and loads string-array preferences for two users of one portlet instance through
 * FilesystemPreferencesStorage. The java.util.prefs user root points at a new temporary directory,
 * so each run starts with no stored preferences.
 */
package com.belbelio.pm;

import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.prefs.PreferencesId;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

/**
 * FilesystemPreferencesStorage in a java.util.prefs user tree under a temporary directory.
 */
public class FilesystemPreferencesStorageTest extends TestCase {

    public void testStoreAndLoad() throws Exception {
        // Set before the storage is built, so the first load finds an empty tree.
        System.setProperty("java.util.prefs.userRoot",
                Files.createTempDirectory("prefs").toString());
        FilesystemPreferencesStorage storage = new FilesystemPreferencesStorage();
        PreferencesId id = new PreferencesId(new PortletId("", "counter", "a"), "bob");
        PreferencesId alice = new PreferencesId(new PortletId("", "counter", "a"), "alice");
        assertTrue(storage.load(id).isEmpty());

        Map<String, String[]> prefs = new HashMap<String, String[]>();
        prefs.put("colors", new String[] {"red", "green"});
        prefs.put("greeting", new String[] {"Hi"});
        storage.store(id, prefs);
        storage.store(alice, prefs);
        Map<String, String[]> loaded = storage.load(id);
        // The array order comes back as stored, red then green.
        assertEquals(Arrays.asList("red", "green"), Arrays.asList(loaded.get("colors")));
        assertEquals("Hi", loaded.get("greeting")[0]);

        // a store replaces what the id had
        prefs.remove("colors");
        // Storing only greeting for bob replaces bob's earlier keys and leaves alice's two keys
        // intact.
        storage.store(id, prefs);
        assertEquals(1, storage.load(id).size());
        assertEquals(2, storage.load(alice).size());
    }
}
