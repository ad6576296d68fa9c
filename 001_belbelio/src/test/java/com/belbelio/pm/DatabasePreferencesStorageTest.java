/*
 * Checks that DatabasePreferencesStorage round-trips string-array preferences through a table
 * named by its column setters. setUp creates an in-memory H2 database named after the test, with
 * the portlet_prefs table, and tearDown drops that table. Each test configures a storage through
 * createStorage, may change it further, and then calls afterPropertiesSet before any load or
 * store. Direct SQL counts confirm the row layout: one row per array element, with the element's
 * index.
 */
package com.belbelio.pm;

import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.prefs.PreferencesId;
import com.belbelio.pm.util.DataSourceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * DatabasePreferencesStorage with its own SQL on an in-memory H2 database, whose reserved words
 * key and value cannot be column names.
 */
public class DatabasePreferencesStorageTest extends TestCase {

    /**
     * The id combines an empty first part, the counter portlet, instance a and the login bob. The
     * SQL checks below show it stored with portlet '/counter/a' and login 'bob'.
     */
    private static final PreferencesId ID = new PreferencesId(new PortletId("", "counter", "a"), "bob");

    private DriverManagerDataSource _dataSource;
    private JdbcOperations _jdbc;

    protected void setUp() {
        _dataSource = new DriverManagerDataSource();
        _dataSource.setDriverClassName("org.h2.Driver");
        // H2 treats DB_CLOSE_DELAY=-1 as keeping the in-memory database alive between connections,
        // so the table created here lasts until tearDown drops it.
        _dataSource.setUrl("jdbc:h2:mem:" + getName() + ";DB_CLOSE_DELAY=-1");
        _jdbc = DataSourceUtil.createJdbcTemplate(_dataSource);
        _jdbc.execute("CREATE TABLE portlet_prefs (portlet VARCHAR(1000) NOT NULL, login VARCHAR(255),"
                + " pref_key VARCHAR(255) NOT NULL, idx INTEGER NOT NULL, pref_value VARCHAR(4000))");
    }

    protected void tearDown() {
        _jdbc.execute("DROP TABLE portlet_prefs");
    }

    private DatabasePreferencesStorage createStorage() throws Exception {
        DatabasePreferencesStorage storage = new DatabasePreferencesStorage();
        storage.setDataSource(_dataSource);
        // The key and value columns are renamed to match the table; the portlet and login columns
        // keep the storage's defaults, which the table's column names match.
        storage.setKeyColumn("pref_key");
        storage.setValueColumn("pref_value");
        return storage;
    }

    public void testStoreAndLoad() throws Exception {
        DatabasePreferencesStorage storage = createStorage();
        storage.afterPropertiesSet();
        assertTrue(storage.load(ID).isEmpty());

        Map<String, String[]> prefs = new HashMap<String, String[]>();
        prefs.put("colors", new String[] {"red", "green", "blue"});
        prefs.put("greeting", new String[] {"Hi"});
        storage.store(ID, prefs);
        Map<String, String[]> loaded = storage.load(ID);
        assertEquals(Arrays.asList("red", "green", "blue"), Arrays.asList(loaded.get("colors")));
        assertEquals("Hi", loaded.get("greeting")[0]);
        assertEquals(2, loaded.size());
        // The third colour sits at idx 2, so indexes start at 0 and follow array order: red is 0,
        // green is 1 and blue is 2.
        assertEquals(1, _jdbc.queryForInt(
                "SELECT COUNT(*) FROM portlet_prefs WHERE portlet = '/counter/a' AND login = 'bob'"
                + " AND pref_key = 'colors' AND idx = 2 AND pref_value = 'blue'"));

        // a store replaces what the id had; other users and instances keep theirs
        PreferencesId alice = new PreferencesId(new PortletId("", "counter", "a"), "alice");
        // The same portlet without the instance part is a different id.
        PreferencesId other = new PreferencesId(new PortletId("", "counter", null), "bob");
        storage.store(alice, prefs);
        storage.store(other, prefs);
        prefs.remove("colors");
        // Storing only greeting for ID leaves that id with one key, so its colors rows were
        // deleted. The id for alice and the id without an instance keep both their keys.
        storage.store(ID, prefs);
        assertEquals(1, storage.load(ID).size());
        assertEquals(2, storage.load(alice).size());
        assertEquals(2, storage.load(other).size());
    }

    public void testWithoutLoginColumn() throws Exception {
        DatabasePreferencesStorage storage = createStorage();
        // Without a login column, the login is appended to the portlet value, giving
        // '/counter/a/bob' with login NULL. Another user's id therefore finds nothing.
        storage.setLoginColumn(null);
        storage.afterPropertiesSet();
        storage.store(ID, Collections.singletonMap("greeting", new String[] {"Hi"}));
        assertEquals("Hi", storage.load(ID).get("greeting")[0]);
        assertEquals(1, _jdbc.queryForInt(
                "SELECT COUNT(*) FROM portlet_prefs WHERE portlet = '/counter/a/bob' AND login IS NULL"));
        assertTrue(storage.load(new PreferencesId(new PortletId("", "counter", "a"), "alice")).isEmpty());
    }
}
