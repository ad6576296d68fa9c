package com.belbelio.playland;

import com.belbelio.pm.util.EmailTest;
import com.icegreen.greenmail.util.GreenMail;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Requests a password through the password portlet on the portal's portlet index, as a browser
 * does, and reads the mail back from the SMTP server.
 */
public class PasswordPortletTest extends TestCase {

    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*ActionUrl)\"");

    private Server _server;
    private GreenMail _smtp;

    protected void setUp() throws Exception {
        _smtp = EmailTest.smtp();
        CookieHandler.setDefault(new CookieManager());
        _server = new Server();
        ServerConnector connector = new ServerConnector(_server);
        connector.setHost("127.0.0.1");
        _server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("001_belbelio/src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        _server.setHandler(webapp);
        _server.start();
    }

    protected void tearDown() throws Exception {
        _server.stop();
        CookieHandler.setDefault(null);
    }

    public void testSendsPasswordToLoginOrAddress() throws Exception {
        assertTrue(request("alice").contains("Your password has been sent to your e-mail address."));
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals("Your password", mail.getSubject());
        assertEquals("Portal <postmaster@localhost>", mail.getFrom()[0].toString());
        assertEquals("alice@localhost", mail.getAllRecipients()[0].toString());
        String text = (String) mail.getContent();
        assertTrue(text, text.contains("Login: alice"));
        assertTrue(text, text.contains("Password: wonderland"));

        request("bob@localhost");
        assertEquals("bob@localhost", _smtp.getReceivedMessages()[1].getAllRecipients()[0].toString());
    }

    public void testUnknownLoginIsNotFound() throws Exception {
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
        Matcher action = ACTION.matcher(get("/portlets/-/password"));
        assertTrue(action.find());
        HttpURLConnection post = open(action.group(1));
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(("login=" + login).getBytes("UTF-8"));
        out.close();
        assertEquals(302, post.getResponseCode());
        return get("/portlets/-/password");
    }

    private String get(String path) throws Exception {
        HttpURLConnection get = open(path);
        assertEquals(200, get.getResponseCode());
        return IOUtils.toString(get.getInputStream(), "UTF-8");
    }

    private HttpURLConnection open(String path) throws Exception {
        int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Language", "en");
        return connection;
    }
}
