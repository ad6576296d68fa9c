/*
 * Starts a portal server and a local SMTP server for each test, registers through the register
 * portlet's form as a browser would, and checks the page, the mail and the login that follow.
 * setUp starts the SMTP server before the portal, and tearDown stops only the portal. register
 * fetches the form page, pulls the action URL out of it with ACTION, and posts the URL-encoded
 * fields there.
 */
package com.belbelio.playland;

import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalServer;
import com.belbelio.pm.user.UserManager;
import com.belbelio.pm.util.EmailTest;
import com.icegreen.greenmail.util.GreenMail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import junit.framework.TestCase;

/**
 * Registers through the register portlet on the portal's portlet index, as a browser does, reads
 * the mail back from the SMTP server and logs in with it.
 */
public class CreateUserActionTest extends TestCase {

    /**
     * Captures the value of the first action attribute ending in ActionUrl; a page without one
     * makes the find assertion in register fail.
     */
    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*ActionUrl)\"");

    private PortalServer _portal;
    private GreenMail _smtp;

    protected void setUp() throws Exception {
        _smtp = EmailTest.smtp();
        _portal = new PortalServer(false).start();
    }

    protected void tearDown() throws Exception {
        _portal.stop();
    }

    public void testRegistersUserAndMailsPassword() throws Exception {
        // Fields are URL-encoded: %40 is "@", %C3%BC is "ü" in UTF-8 and "+" a space, so the real
        // name arrives as "Carol Jürgens", which the mail checks expect.
        String page = register("login=carol&password=geheim&email=carol%40example.org"
                               + "&realName=Carol+J%C3%BCrgens&groups=premium");
        assertTrue(page, page.contains("You are registered."));
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals("Registrierung für Mein Beispielportal", mail.getSubject());
        assertEquals("Mein Beispielportal <postmaster@localhost>",
                     ((InternetAddress) mail.getFrom()[0]).toUnicodeString());
        assertEquals("Carol Jürgens", ((InternetAddress) mail.getAllRecipients()[0]).getPersonal());
        String text = (String) mail.getContent();
        assertTrue(text, text.startsWith("Hallo Carol Jürgens,"));
        assertTrue(text, text.contains("Benutzername: carol"));
        assertTrue(text, text.contains("Passwort: geheim"));

        // The test expects a 302 redirect when logging in with the registered login and password.
        assertEquals(302, _portal.status("/readme.txt?com.belbelio.action=login&login=carol&password=geheim"));
        UserManager users = (UserManager) Factory.getBean(_portal.getServletContext(), UserManager.class);
        // groups=premium adds live_premium to live_standard in the new user's permissions.
        assertEquals(new HashSet<String>(Arrays.asList("live_standard", "live_premium")),
                     users.fetchUser("carol", "geheim").getPermissions());
    }

    public void testDuplicateLoginFails() throws Exception {
        // The login alice already exists with password wonderland, as the last line shows; the
        // form comes back with the error and the entered login kept, and no mail is sent.
        String page = register("login=alice&password=geheim&email=alice%40example.org&realName=Alice+B.");
        assertTrue(page, page.contains("<p class=\"error\">This login is taken. Please choose another one.</p>"));
        assertTrue(page, page.contains("<input name=\"login\" value=\"alice\"/>"));
        assertEquals(0, _smtp.getReceivedMessages().length);
        assertEquals(302, _portal.status("/readme.txt?com.belbelio.action=login&login=alice&password=wonderland"));
    }

    /**
     * Shows the form, posts the encoded fields to its action and returns the page shown after that.
     */
    private String register(String fields) throws Exception {
        Matcher action = ACTION.matcher(_portal.get("/portlets/-/register"));
        assertTrue(action.find());
        return _portal.post(action.group(1), fields);
    }
}
