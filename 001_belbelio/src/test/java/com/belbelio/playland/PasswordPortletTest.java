/*
 * Drives the password portlet end to end, as a browser would. setUp creates the SMTP receiver and
 * starts a portal server for each test, and tearDown stops the portal. Each test fetches the
 * portlet page and extracts the form's action URL with ACTION. It then posts a login to that URL
 * and checks both the page that comes back and the messages the SMTP receiver holds.
 */
package com.belbelio.playland;

import com.belbelio.pm.PortalServer;
import com.belbelio.pm.util.EmailTest;
import com.icegreen.greenmail.util.GreenMail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import junit.framework.TestCase;

/**
 * Requests a password through the password portlet on the portal's portlet index, as a browser
 * does, and reads the mail back from the SMTP server.
 */
public class PasswordPortletTest extends TestCase {

    /**
     * Captures the value of the first action attribute whose URL ends in ActionUrl. The group
     * leaves out the quotes, and [^"]* keeps the match inside a single attribute value.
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

    public void testSendsPasswordToLoginOrAddress() throws Exception {
        // A known login returns the confirmation page and produces a message to the user's stored
        // address, which holds the login and the password in plain text.
        assertTrue(request("alice").contains("Your password has been sent to your e-mail address."));
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals("Your password", mail.getSubject());
        assertEquals("Portal <postmaster@localhost>", mail.getFrom()[0].toString());
        assertEquals("alice@localhost", mail.getAllRecipients()[0].toString());
        String text = (String) mail.getContent();
        assertTrue(text, text.contains("Login: alice"));
        assertTrue(text, text.contains("Password: wonderland"));

        // An e-mail address identifies the user as well as a login does. Its message is read at
        // index 1 because the receiver still holds the first message.
        request("bob@localhost");
        assertEquals("bob@localhost", _smtp.getReceivedMessages()[1].getAllRecipients()[0].toString());
    }

    public void testUnknownLoginIsNotFound() throws Exception {
        // An unknown login re-renders the form with an error and the value the user entered, and
        // sends no mail at all.
        String page = request("carol");
        assertTrue(page, page.contains(
            "<p class=\"error\">There is no user with this login or e-mail address.</p>"));
        assertTrue(page, page.contains("<input name=\"login\" value=\"carol\"/>"));
        assertEquals(0, _smtp.getReceivedMessages().length);
    }

    /**
     * Shows the form, posts the login to its action and returns the page shown after that.
     */
    private String request(String login) throws Exception {
        // Each call fetches a fresh form, so the action URL is always current for the request
        // being made.
        Matcher action = ACTION.matcher(_portal.get("/portlets/-/password"));
        assertTrue(action.find());
        return _portal.post(action.group(1), "login=" + login);
    }
}
