/*
 * Runs LdapUserDirectory, AdsUserDirectory and AdvancedAdsUserDirectory against an UnboundID
 * in-memory server that setUp starts on a free port of 127.0.0.1. The server holds two people and
 * two groups, and the tests check logins, group lookups, group members and attributes. The same
 * entries yield different group sets per directory: only AdsUserDirectory is expected to report
 * the users group that alice reaches through admins. A handler on the server's access log keeps
 * the ids of open connections in _connections. The connection tests poll this set until its size
 * returns to the value it had before the action under test.
 */
package com.belbelio.pm.user;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import com.belbelio.pm.PortalException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The three directories against an in-memory LDAP server on 127.0.0.1. Its entries carry both the
 * classic attributes (uid, uniqueMember) and those of Active Directory (sAMAccountName, memberOf,
 * distinguishedName): admins is nested in users.
 */
public class LdapUserDirectoryTest extends TestCase {

    private static final String BASE = "dc=example,dc=com";
    private static final String ALICE = "uid=alice,ou=people," + BASE;
    private static final String BOB = "uid=bob,ou=people," + BASE;
    private static final String USERS = "cn=users,ou=groups," + BASE;
    private static final String ADMINS = "cn=admins,ou=groups," + BASE;

    /**
     * Matches access log text such as "] CONNECT conn=3"; group 1 is the event and group 2 the
     * connection id that is added or removed.
     */
    private static final Pattern CONNECTION = Pattern.compile("\\] (CONNECT|DISCONNECT) (conn=\\d+)");

    private InMemoryDirectoryServer _server;

    /** The connections the server holds open, from its access log. */
    private final Set<String> _connections = new HashSet<String>();

    protected void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the listener take a free port; the tests read it back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // Active Directory's attributes are not in the standard schema
        config.setSchema(null);
        // publish runs on the server's threads while the test reads the set, so both sides lock
        // _connections.
        config.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                Matcher matcher = CONNECTION.matcher(record.getMessage());
                if (matcher.find()) {
                    synchronized (_connections) {
                        if (matcher.group(1).equals("CONNECT")) {
                            _connections.add(matcher.group(2));
                        } else {
                            _connections.remove(matcher.group(2));
                        }
                    }
                }
            }
            public void flush() {
            }
            public void close() {
            }
        });
        _server = new InMemoryDirectoryServer(config);
        // Parents are added before their children, because the in-memory server rejects an entry
        // whose parent does not exist.
        _server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        _server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        _server.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        // alice belongs directly to admins only, while admins is itself a member of users; this is
        // the nesting the directories handle differently.
        _server.add("dn: " + ALICE, "objectClass: inetOrgPerson", "objectClass: user", "uid: alice",
                "sAMAccountName: alice", "cn: Alice", "sn: A", "mail: alice@localhost",
                "mail: alice@example.com", "userPassword: wonderland", "memberOf: " + ADMINS,
                "distinguishedName: " + ALICE);
        _server.add("dn: " + BOB, "objectClass: inetOrgPerson", "objectClass: user", "uid: bob",
                "sAMAccountName: bob", "cn: Bob", "sn: B", "userPassword: builder",
                "memberOf: " + USERS, "distinguishedName: " + BOB);
        _server.add("dn: " + USERS, "objectClass: groupOfUniqueNames", "objectClass: group",
                "cn: users", "sAMAccountName: users", "uniqueMember: " + BOB, "member: " + BOB,
                "member: " + ADMINS, "distinguishedName: " + USERS);
        _server.add("dn: " + ADMINS, "objectClass: groupOfUniqueNames", "objectClass: group",
                "cn: admins", "sAMAccountName: admins", "uniqueMember: " + ALICE, "member: " + ALICE,
                "memberOf: " + USERS, "distinguishedName: " + ADMINS);
        _server.startListening();
    }

    protected void tearDown() {
        // true also closes the client connections that are still open.
        _server.shutDown(true);
    }

    public void testLdapUserDirectory() throws Exception {
        LdapUserDirectory directory = new LdapUserDirectory();
        directory.setGroupFilter("(objectClass=groupOfUniqueNames)");
        directory.setAttrGroupId("cn");
        directory.setUseDnForGroupMembership(true);
        Map<String, Map<String, String>> attributes = new HashMap<String, Map<String, String>>();
        // An empty option map gives a single string value, as the cn check shows; type list gives
        // a collection of all values, as the mail check shows.
        attributes.put("cn", Collections.<String, String>emptyMap());
        attributes.put("mail", Collections.singletonMap("type", "list"));
        directory.setAttributes(attributes);
        init(directory, "(objectClass=inetOrgPerson)");

        directory.authenticate("alice", "wonderland");
        // Only the direct group is expected; users, reached through admins, is not reported here.
        assertEquals(set("admins"), directory.fetchGroups("alice"));
        // The members of users are expected to be bob alone, without the nested admins group or
        // alice.
        assertEquals(set("bob"), directory.fetchMembers("users"));
        // An unknown group gives an empty set, not null or an exception.
        assertEquals(Collections.emptySet(), directory.fetchMembers("guests"));
        assertEquals("Alice", directory.fetchAttributes("alice").get("cn"));
        assertEquals(set("alice@localhost", "alice@example.com"),
                new HashSet<Object>((Collection<?>) directory.fetchAttributes("alice").get("mail")));
        Map<String, ?> bob = directory.fetchAttributes("bob");
        // An attribute that is configured but absent from the entry appears as a key with a null
        // value, while an unknown user yields a null map.
        assertTrue(bob.containsKey("mail"));
        assertNull(bob.get("mail"));
        assertNull(directory.fetchAttributes("carol"));
        assertRefused(directory);
    }

    public void testAdsUserDirectory() throws Exception {
        AdsUserDirectory directory = new AdsUserDirectory();
        directory.setGroupFilter("(objectClass=group)");
        init(directory, "(objectClass=user)");

        directory.authenticate("bob", "builder");
        // Here nesting counts: alice also gets users, because admins is a member of users.
        assertEquals(set("admins", "users"), directory.fetchGroups("alice"));
        assertEquals(set("users"), directory.fetchGroups("bob"));
        assertRefused(directory);
    }

    public void testAdvancedAdsUserDirectory() throws Exception {
        AdvancedAdsUserDirectory directory = new AdvancedAdsUserDirectory();
        init(directory, "(objectClass=user)");

        directory.authenticate("alice", "wonderland");
        // The advanced variant reports only the direct group, unlike AdsUserDirectory above.
        assertEquals(set("admins"), directory.fetchGroups("alice"));
        assertEquals(set("users"), directory.fetchGroups("bob"));
        assertRefused(directory);
    }

    public void testNoActiveServerIsNoInvalidLogin() throws Exception {
        LdapUserDirectory directory = new LdapUserDirectory();
        // The port is read before shutdown, so the URL points at a port where nothing listens.
        int port = _server.getListenPort();
        _server.shutDown(true);
        directory.setProviderUrl("ldap://127.0.0.1:" + port);
        directory.setUserSearchBase("ou=people," + BASE);
        directory.setUserFilter("(objectClass=inetOrgPerson)");
        directory.setGroupSearchBase("ou=groups," + BASE);
        directory.setGroupFilter("(objectClass=groupOfUniqueNames)");
        directory.setAttrGroupId("cn");
        directory.afterPropertiesSet();
        // The login must fail with a PortalException that is not an AuthenticationException, so an
        // unreachable server is not reported as a wrong password.
        try {
            directory.authenticate("alice", "wonderland");
            fail("no server");
        } catch (AuthenticationException e) {
            fail("no server is no invalid login: " + e);
        } catch (PortalException expected) {
        }
        try {
            // fail runs only if fetchGroups returns, and its message shows what came back; its
            // AssertionFailedError is not caught by the PortalException clause.
            fail("no server, yet groups " + directory.fetchGroups("alice"));
        } catch (PortalException expected) {
        }
        try {
            fail("no server, yet attributes " + directory.fetchAttributes("alice"));
        } catch (PortalException expected) {
        }
    }

    public void testLoginsCloseTheirConnections() throws Exception {
        LdapUserDirectory directory = new LdapUserDirectory();
        init(directory, "(objectClass=inetOrgPerson)");
        // The baseline includes any connections the directory keeps open after init.
        int open = connections();
        directory.authenticate("alice", "wonderland");
        directory.authenticate("bob", "builder");
        // Each login's connection must be closed again, so the count returns to the baseline
        // within the wait.
        assertEquals(open, connections(open));
    }

    public void testReinitClosesTheOldConnection() throws Exception {
        LdapUserDirectory directory = new LdapUserDirectory();
        init(directory, "(objectClass=inetOrgPerson)");
        int open = connections();
        // A zero reinit interval followed by a 10 ms pause lets the next call reinitialise; the
        // count staying at the baseline shows the old connection was closed and not kept alongside
        // the new one.
        directory.setReInitSeconds(0);
        Thread.sleep(10);
        assertNotNull(directory.fetchAttributes("alice"));
        assertEquals(open, connections(open));
    }

    /** The server's naming listener connects again at once when the server drops the connection. */
    public void testDroppedConnectionIsRenewed() throws Exception {
        LdapUserDirectory directory = new LdapUserDirectory();
        init(directory, "(objectClass=inetOrgPerson)");
        int open = connections();
        // false drops the connections without sending a notice of disconnection.
        _server.closeAllConnections(false);
        // The count getting back to the baseline means the directory has connected again.
        assertEquals(open, connections(open));
        // The pause gives the renewed connection time before the login uses the directory.
        Thread.sleep(500);
        directory.authenticate("alice", "wonderland");
    }

    /** The number of open connections once it is the expected one, or after five seconds. */
    private int connections(int expected) throws InterruptedException {
        // Waits up to 50 rounds of 100 ms, 5 seconds in all, and stops early once the count
        // matches.
        for (int i = 0; i < 50 && connections() != expected; i++) {
            Thread.sleep(100);
        }
        // Returns the final count even after a timeout, so the caller's assertEquals shows the
        // actual value.
        return connections();
    }

    private int connections() {
        // Takes the same lock as the log handler, which adds and removes ids from the server's
        // threads.
        synchronized (_connections) {
            return _connections.size();
        }
    }

    /**
     * The setters come first and afterPropertiesSet last; callers set any group options before
     * calling init.
     */
    private void init(LdapUserDirectory directory, String userFilter) throws Exception {
        directory.setProviderUrl("ldap://127.0.0.1:" + _server.getListenPort());
        directory.setUserSearchBase("ou=people," + BASE);
        directory.setUserFilter(userFilter);
        directory.setGroupSearchBase("ou=groups," + BASE);
        directory.afterPropertiesSet();
    }

    private static void assertRefused(LdapUserDirectory directory) throws Exception {
        try {
            // The right login with a wrong password, which is bob's.
            directory.authenticate("alice", "builder");
            fail("wrong password");
        } catch (AuthenticationException expected) {
        }
        try {
            // An unknown login with a password that exists for alice; both cases must raise
            // AuthenticationException.
            directory.authenticate("carol", "wonderland");
            fail("unknown login");
        } catch (AuthenticationException expected) {
        }
    }

    private static Set<Object> set(Object... values) {
        // Returns a Set<Object>, which compares equal to the directory's sets by content through
        // Set.equals.
        return new HashSet<Object>(Arrays.asList(values));
    }
}
