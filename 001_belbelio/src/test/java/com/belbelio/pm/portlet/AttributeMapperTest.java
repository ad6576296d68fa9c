/*
 * Patches the applicationContext.xml in a new PortalServer's directory with plain text
 * replacements, then starts the server. The patches add phone to the list that holds language,
 * give Alice's entry a phone value, and insert the MAPPER bean before wsrpPathMapping. The test
 * then fetches the userinfo portlet anonymously and after a login made through URL parameters, and
 * compares the rendered bodies.
 */
package com.belbelio.pm.portlet;

import static com.belbelio.pm.portlet.LocalPortletContainerTest.body;

import com.belbelio.pm.PortalServer;

import java.nio.file.Files;
import java.nio.file.Path;

import junit.framework.TestCase;

/**
 * A portlet's USER_INFO in the running portal: the container's userAttributeMapper (a
 * TelecomAttributeMapper over a SimpleAttributeMapper) gives the user attributes that the test
 * portlet.xml declares.
 */
public class AttributeMapperTest extends TestCase {

    private static final String PHONE = "user.business-info.telecom.telephone";

    private static final String MAPPER = "<property name=\"userAttributeMapper\">"
            + "<bean class=\"com.belbelio.pm.user.TelecomAttributeMapper\"><constructor-arg>"
            + "<bean class=\"com.belbelio.pm.user.SimpleAttributeMapper\"><property name=\"mapping\"><props>"
            + "<prop key=\"user.name.given\">realName</prop>"
            + "<prop key=\"user.home-info.online.email\">email</prop>"
            + "<prop key=\"" + PHONE + "\">phone</prop>"
            + "</props></property></bean></constructor-arg></bean></property>";

    public void testUserInfo() throws Exception {
        PortalServer portal = new PortalServer();
        Path beans = portal.getDirectory().toPath().resolve("WEB-INF/applicationContext.xml");
        // Each replace needs its exact target text in the shipped file. String.replace leaves the
        // text unchanged when there is no match, so a changed file shows up as failed assertions
        // rather than as an error here.
        Files.write(beans, new String(Files.readAllBytes(beans), "UTF-8")
                .replace("<value>language</value>", "<value>language</value><value>phone</value>")
                .replace("value=\"Alice\"/>", "value=\"Alice\"/><entry key=\"phone\" value=\"+49 30 123-45\"/>")
                .replace("<property name=\"wsrpPathMapping\">", MAPPER + "<property name=\"wsrpPathMapping\">")
                .getBytes("UTF-8"));
        // Started only after the rewrite, so the server reads the patched file.
        portal.start();
        try {
            assertEquals("no user info", body(portal.get("/portlets/-/userinfo")).trim());
            // The expected map shows the phone value +49 30 123-45 split into intcode 49, loccode
            // 30, number 123 and ext 45 under the telephone key.
            String page = portal.get("/portlets/-/userinfo?com.belbelio.action=login&login=alice&password=wonderland");
            // email is mapped but not declared; user.department is declared but not mapped
            assertEquals("{" + PHONE + ".ext=45, " + PHONE + ".intcode=49, " + PHONE + ".loccode=30, "
                    + PHONE + ".number=123, user.department=null, user.name.given=Alice}, email null",
                    body(page).trim());
        } finally {
            // Runs in finally, so the server stops even when an assertion fails.
            portal.stop();
        }
    }
}
