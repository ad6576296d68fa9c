/*
 * Loads the shipped applicationContext.xml through Spring's XmlBeanFactory and checks the users
 * that its userManager and userDirectory beans expose. The test covers alice's login, permissions
 * and email, finding bob by email, group membership, and the AuthenticationException for a wrong
 * password or an unknown login. UserManagerTest reuses shippedBeans.
 */
package com.belbelio.pm.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import junit.framework.TestCase;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * The users of the shipped Spring configuration, through its user manager.
 */
public class DummyUserDirectoryTest extends TestCase {

    /**
     * The path is relative to the working directory, so tests must run from the directory that
     * contains 001_belbelio.
     */
    static XmlBeanFactory shippedBeans() {
        return new XmlBeanFactory(
                new FileSystemResource("001_belbelio/src/main/webapp/WEB-INF/applicationContext.xml"));
    }

    public void testShippedUsers() throws Exception {
        XmlBeanFactory beans = shippedBeans();
        UserManager manager = (UserManager) beans.getBean("userManager");
        User alice = manager.fetchUser("alice", "wonderland");
        assertEquals("alice", alice.getLogin());
        assertEquals(new HashSet<String>(Arrays.asList("admins", "users")), alice.getPermissions());
        assertEquals("alice@localhost", alice.getAttribute("email"));
        assertEquals(Collections.singleton(new DefaultUser("bob", Collections.<String, Object>emptyMap(),
                Collections.<String>emptySet())), manager.fetchUsers(Collections.singletonMap("email", "bob@localhost")));
        UserDirectory directory = (UserDirectory) beans.getBean("userDirectory");
        assertEquals(new HashSet<String>(Arrays.asList("alice", "bob")), directory.fetchMembers("users"));
        // A group with no members gives an empty set, not null.
        assertEquals(Collections.emptySet(), directory.fetchMembers("guests"));
        try {
            manager.fetchUser("bob", "wonderland");
            fail("wrong password");
        } catch (AuthenticationException expected) {
        }
        try {
            // The one-argument fetchUser skips the password but still throws for an unknown login.
            manager.fetchUser("carol");
            fail("unknown login");
        } catch (AuthenticationException expected) {
        }
    }
}
