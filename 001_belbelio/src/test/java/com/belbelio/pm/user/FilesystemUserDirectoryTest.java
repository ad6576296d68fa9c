/*
 * Runs one scenario against two MutableUserDirectory implementations, the one in pm.user and the
 * one in playland. Each directory is set up through setters, then afterPropertiesSet, then reset,
 * and is then handed to check. check creates, updates, authenticates, queries and deletes users,
 * and asserts the exception each kind of bad input raises.
 */
package com.belbelio.pm.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * pm.user's and playland's directory, each in its own preferences node below the root that the
 * build sets (java.util.prefs.userRoot).
 */
public class FilesystemUserDirectoryTest extends TestCase {

    /**
     * The only groups these directories accept; updateGroups with a group outside GROUPS throws
     * IllegalArgumentException.
     */
    private static final Set<String> ATTRIBUTES = set("password", "email");
    private static final Set<String> GROUPS = set("users", "admins");

    public void testUserDirectory() throws Exception {
        FilesystemUserDirectory directory = new FilesystemUserDirectory();
        directory.setName("test");
        directory.setAttributeNames(ATTRIBUTES);
        directory.setGroups(GROUPS);
        directory.setPasswordAttributeName("password");
        // reset runs after afterPropertiesSet and before check, so check's createUser calls, which
        // refuse an existing login, are not refused because of users stored by an earlier run.
        directory.afterPropertiesSet();
        directory.reset();
        check(directory);
    }

    public void testPlaylandUserDirectory() throws Exception {
        com.belbelio.playland.FilesystemUserDirectory directory =
                new com.belbelio.playland.FilesystemUserDirectory();
        directory.setName("test");
        directory.setAttributeNames(ATTRIBUTES);
        directory.setGroups(GROUPS);
        directory.setPasswordAttributeName("password");
        directory.afterPropertiesSet();
        directory.reset();
        check(directory);
    }

    private static void check(MutableUserDirectory directory) throws Exception {
        directory.createUser("anna.b", attributes("pw1", "anna@localhost"));
        // ben starts with a null email; updateAttributes then replaces the whole attribute map,
        // which fetchAttributes returns as updated.
        directory.createUser("ben", attributes("pw2", null));
        directory.updateAttributes("ben", attributes("pw2", "ben@localhost"));
        directory.updateGroups("anna.b", GROUPS);
        directory.updateGroups("ben", set("users"));

        // authenticate returns nothing on success and signals failure only by
        // AuthenticationException.
        directory.authenticate("anna.b", "pw1");
        assertEquals(attributes("pw2", "ben@localhost"), directory.fetchAttributes("ben"));
        assertEquals(GROUPS, directory.fetchGroups("anna.b"));
        assertEquals(set("anna.b", "ben"), directory.fetchMembers("users"));
        assertEquals(set("anna.b"), directory.fetchMembers("admins"));
        // findLogins returns the logins whose attributes equal every given name and value pair,
        // here just ben's email.
        assertEquals(set("ben"), directory.findLogins(Collections.singletonMap("email", "ben@localhost")));
        // An unknown login gives null from fetchGroups and fetchAttributes, whereas authenticate
        // throws for it.
        assertNull(directory.fetchGroups("carl"));
        assertNull(directory.fetchAttributes("carl"));
        try {
            directory.authenticate("anna.b", "pw2");
            fail("wrong password");
        } catch (AuthenticationException expected) {
        }
        try {
            directory.authenticate("carl", "pw1");
            fail("unknown login");
        } catch (AuthenticationException expected) {
        }
        try {
            directory.updateGroups("ben", set("guests"));
            fail("unknown group");
        } catch (IllegalArgumentException expected) {
        }
        try {
            directory.createUser("ben", attributes("pw3", null));
            fail("login exists");
        } catch (IllegalArgumentException expected) {
        }
        // Deleting ben also removes him from the members of "users".
        directory.deleteUser("ben");
        assertEquals(set("anna.b"), directory.fetchMembers("users"));
    }

    /**
     * Always puts both keys, so a null email is stored as a null value under "email" rather than
     * left out.
     */
    private static Map<String, Object> attributes(String password, String email) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("password", password);
        attributes.put("email", email);
        return attributes;
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }
}
