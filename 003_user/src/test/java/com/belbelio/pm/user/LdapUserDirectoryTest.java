package com.belbelio.pm.user;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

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

    private InMemoryDirectoryServer _server;

    protected void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // Active Directory's attributes are not in the standard schema
        config.setSchema(null);
        _server = new InMemoryDirectoryServer(config);
        _server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        _server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        _server.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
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
        _server.shutDown(true);
    }

    public void testLdapUserDirectory() throws Exception {
        LdapUserDirectory directory = new LdapUserDirectory();
        directory.setGroupFilter("(objectClass=groupOfUniqueNames)");
        directory.setAttrGroupId("cn");
        directory.setUseDnForGroupMembership(true);
        Map<String, Map<String, String>> attributes = new HashMap<String, Map<String, String>>();
        attributes.put("cn", Collections.<String, String>emptyMap());
        attributes.put("mail", Collections.singletonMap("type", "list"));
        directory.setAttributes(attributes);
        init(directory, "(objectClass=inetOrgPerson)");

        directory.authenticate("alice", "wonderland");
        assertEquals(set("admins"), directory.fetchGroups("alice"));
        assertEquals(set("bob"), directory.fetchMembers("users"));
        assertEquals(Collections.emptySet(), directory.fetchMembers("guests"));
        assertEquals("Alice", directory.fetchAttributes("alice").get("cn"));
        assertEquals(set("alice@localhost", "alice@example.com"),
                new HashSet<Object>((Collection<?>) directory.fetchAttributes("alice").get("mail")));
        Map<String, ?> bob = directory.fetchAttributes("bob");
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
        assertEquals(set("admins", "users"), directory.fetchGroups("alice"));
        assertEquals(set("users"), directory.fetchGroups("bob"));
        assertRefused(directory);
    }

    public void testAdvancedAdsUserDirectory() throws Exception {
        AdvancedAdsUserDirectory directory = new AdvancedAdsUserDirectory();
        init(directory, "(objectClass=user)");

        directory.authenticate("alice", "wonderland");
        assertEquals(set("admins"), directory.fetchGroups("alice"));
        assertEquals(set("users"), directory.fetchGroups("bob"));
        assertRefused(directory);
    }

    private void init(LdapUserDirectory directory, String userFilter) throws Exception {
        directory.setProviderUrl("ldap://127.0.0.1:" + _server.getListenPort());
        directory.setUserSearchBase("ou=people," + BASE);
        directory.setUserFilter(userFilter);
        directory.setGroupSearchBase("ou=groups," + BASE);
        directory.afterPropertiesSet();
    }

    private static void assertRefused(LdapUserDirectory directory) throws Exception {
        try {
            directory.authenticate("alice", "builder");
            fail("wrong password");
        } catch (AuthenticationException expected) {
        }
        try {
            directory.authenticate("carol", "wonderland");
            fail("unknown login");
        } catch (AuthenticationException expected) {
        }
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<Object>(Arrays.asList(values));
    }
}
