/*
 * Loads the schema script shipped next to DatabaseUserDirectory into an in-memory H2 database. It
 * then runs a MutableUserManager over the directory through a user's whole life: create, update
 * with permissions, duplicate refusal, login with the right and a wrong password, search by
 * attribute, and delete. Groups exist as rows, and only permissions that name a stored group come
 * back, which the test checks through both the user and fetchMembers.
 */
package com.belbelio.pm.user;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import junit.framework.TestCase;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The directory on the shipped schema in an in-memory H2 database.
 */
public class DatabaseUserDirectoryTest extends TestCase {

    public void testUsersGroupsAndMembers() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open;
        // DriverManagerDataSource opens a new connection for each use, so without it the schema
        // would be lost between statements.
        DriverManagerDataSource dataSource =
                new DriverManagerDataSource("org.h2.Driver", "jdbc:h2:mem:users;DB_CLOSE_DELAY=-1", "sa", "");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        InputStream schema = DatabaseUserDirectory.class.getResourceAsStream("DatabaseUserDirectory.sql");
        // The \A delimiter reads the whole stream as one token. Line comments are stripped before
        // splitting on semicolons, so a semicolon inside a comment does not split a statement.
        String script = new Scanner(schema, "UTF-8").useDelimiter("\\A").next().replaceAll("--.*", "");
        for (String statement : script.split(";")) {
            // Blank pieces, such as the one after the last semicolon, are skipped.
            if (statement.trim().length() > 0) {
                jdbc.execute(statement);
            }
        }
        // Only these two groups exist; guests is never inserted.
        jdbc.update("INSERT INTO groups (name) VALUES (?)", new Object[] {"users"});
        jdbc.update("INSERT INTO groups (name) VALUES (?)", new Object[] {"admins"});

        DatabaseUserDirectory directory = new DatabaseUserDirectory();
        directory.setDataSource(dataSource);
        directory.setMembershipGroupColumn("group_name");
        // A LinkedHashMap keeps the attribute columns in the order given.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("password", "password");
        columns.put("email", "email");
        columns.put("realName", "real_name");
        // the login as an attribute, named last
        columns.put("login", "login");
        directory.setUserAttributes(columns);
        directory.afterPropertiesSet();
        MutableUserManager manager = new MutableUserManager();
        manager.setUserDirectory(directory);

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("password", "secret");
        attributes.put("email", "dora@localhost");
        // The mixed-case login comes back lowercased in the login attribute, and the later create
        // with the lowercase form counts as the same login.
        MutableUser dora = manager.createUser("Dora", attributes);
        assertEquals("dora", dora.getAttribute("login"));
        dora.setAttribute("realName", "Dora");
        dora.setPermissions(new HashSet<String>(Arrays.asList("users", "admins", "guests")));
        // The permission set names three groups, but only two exist, so only those two come back
        // after fetching.
        manager.updateUser(dora);

        try {
            manager.createUser("dora", attributes);
            fail("existing login");
        } catch (UserExistsException expected) {
        }

        // fetchUser checks the password and loads the user again; the check is case-sensitive, as
        // the failing login with a different case below shows.
        dora = manager.fetchUser("dora", "secret");
        assertEquals("Dora", dora.getAttribute("realName"));
        assertEquals(new HashSet<String>(Arrays.asList("users", "admins")), dora.getPermissions());
        assertEquals(Collections.singleton("dora"), directory.fetchMembers("admins"));
        assertEquals(Collections.emptySet(), directory.fetchMembers("guests"));
        // fetchUsers matches on attribute values, here the email column, and the found user
        // compares equal to the earlier object.
        assertEquals(Collections.singleton(dora),
                manager.fetchUsers(Collections.singletonMap("email", "dora@localhost")));
        try {
            manager.fetchUser("dora", "Secret");
            fail("wrong password");
        } catch (AuthenticationException expected) {
        }
        // Deleting the user also removes its memberships, so the users group is left with no
        // members.
        manager.deleteUser(dora);
        try {
            manager.fetchUser("dora", "secret");
            fail("unknown login");
        } catch (AuthenticationException expected) {
        }
        assertEquals(Collections.emptySet(), directory.fetchMembers("users"));
    }
}
