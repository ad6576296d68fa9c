/*
 * Tests two user managers: MutableUserManager over the shipped userDirectory bean, taken through
 * create, update, fetch and delete; and a BurlapUserManager client calling over HTTP a
 * BurlapUserManagerServer that wraps the shipped userManager. The server is guarded by the bind
 * login "portal" and the password "secret", which each client must present.
 */
package com.belbelio.pm.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class UserManagerTest extends TestCase {

    public void testMutableUserManager() throws Exception {
        MutableUserManager manager = new MutableUserManager();
        manager.setUserDirectory((UserDirectory) DummyUserDirectoryTest.shippedBeans().getBean("userDirectory"));
        // The generated password must be six characters of lowercase letters and digits; it is
        // also the assertion message, so a failure shows it.
        String password = MutableUserManager.generatePassword();
        assertTrue(password, password.matches("[a-z0-9]{6}"));
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("password", password);
        attributes.put("email", "carol@localhost");
        // The new user carries only the given attributes: no realName, and an empty permission
        // set.
        MutableUser carol = manager.createUser("carol", attributes);
        assertNull(carol.getAttribute("realName"));
        assertEquals(Collections.emptySet(), carol.getPermissions());

        carol.setAttribute("realName", "Carol");
        carol.setPermissions(Collections.singleton("users"));
        // Changes made on the MutableUser reach the directory only through updateUser; fetching
        // again with the password proves they were stored.
        manager.updateUser(carol);
        carol = manager.fetchUser("carol", password);
        assertEquals("Carol", carol.getAttribute("realName"));
        assertEquals(Collections.singleton("users"), carol.getPermissions());

        manager.deleteUser(carol);
        try {
            // After deletion even the passwordless fetchUser throws AuthenticationException.
            manager.fetchUser("carol");
            fail("deleted");
        } catch (AuthenticationException expected) {
        }
        try {
            // A login containing whitespace is refused with IllegalArgumentException.
            manager.createUser("c arol", attributes);
            fail("whitespace in login");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testBurlapUserManager() throws Exception {
        BurlapUserManagerServer server = new BurlapUserManagerServer(
                (UserManager) DummyUserDirectoryTest.shippedBeans().getBean("userManager"), "portal", "secret");
        // Port 0 lets the server pick a free port, which start returns for the client URL.
        int port = server.start(0);
        try {
            BurlapUserManager manager = newBurlapUserManager(port, "secret");
            User alice = manager.fetchUser("alice", "wonderland");
            assertEquals("alice", alice.getLogin());
            assertEquals("alice@localhost", alice.getAttribute("email"));
            assertEquals(Collections.singleton("users"), manager.fetchUser("bob").getPermissions());
            try {
                manager.fetchUser("alice", "builder");
                fail("wrong password");
            } catch (AuthenticationException expected) {
                // The exception's message from the server side reaches the client unchanged.
                assertEquals("login and password must be equal", expected.getMessage());
            }
            try {
                // A client with the wrong bind password is refused with AuthenticationException,
                // even for a login that exists.
                newBurlapUserManager(port, "guess").fetchUser("alice");
                fail("wrong bind password");
            } catch (AuthenticationException expected) {
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Setters come first, then afterPropertiesSet, which completes the client before its first
     * call.
     */
    private static BurlapUserManager newBurlapUserManager(int port, String bindPassword) {
        BurlapUserManager manager = new BurlapUserManager();
        manager.setBurlapURL("http://127.0.0.1:" + port + "/");
        manager.setBindLogin("portal");
        manager.setBindPassword(bindPassword);
        manager.afterPropertiesSet();
        return manager;
    }
}
