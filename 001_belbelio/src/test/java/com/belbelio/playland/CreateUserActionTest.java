package com.belbelio.playland;

import com.belbelio.pm.Factory;
import com.belbelio.pm.user.UserManager;
import com.belbelio.pm.util.EmailTest;
import com.icegreen.greenmail.util.GreenMail;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Registers through the register portlet on the portal's portlet index, as a browser does, reads
 * the mail back from the SMTP server and logs in with it.
 */
public class CreateUserActionTest extends TestCase {

    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*ActionUrl)\"");

    private Server _server;
    private WebAppContext _webapp;
    private GreenMail _smtp;

    protected void setUp() throws Exception {
        _smtp = EmailTest.smtp();
        CookieHandler.setDefault(new CookieManager());
        _server = new Server();
        ServerConnector connector = new ServerConnector(_server);
        connector.setHost("127.0.0.1");
        _server.addConnector(connector);
        _webapp = new WebAppContext("001_belbelio/src/main/webapp", "/");
        _webapp.setParentLoaderPriority(true);
        _webapp.setThrowUnavailableOnStartupException(true);
        _server.setHandler(_webapp);
        _server.start();
    }

    protected void tearDown() throws Exception {
        _server.stop();
        CookieHandler.setDefault(null);
    }

    public void testRegistersUserAndMailsPassword() throws Exception {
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

        assertEquals(302, open("/readme.txt?com.belbelio.action=login&login=carol&password=geheim").getResponseCode());
        UserManager users = (UserManager) Factory.getBean(_webapp.getServletContext(), UserManager.class);
        assertEquals(new HashSet<String>(Arrays.asList("live_standard", "live_premium")),
                     users.fetchUser("carol", "geheim").getPermissions());
    }

    public void testDuplicateLoginFails() throws Exception {
        String page = register("login=alice&password=geheim&email=alice%40example.org&realName=Alice+B.");
        assertTrue(page, page.contains("<p class=\"error\">This login is taken. Please choose another one.</p>"));
        assertTrue(page, page.contains("<input name=\"login\" value=\"alice\"/>"));
        assertEquals(0, _smtp.getReceivedMessages().length);
        assertEquals(302, open("/readme.txt?com.belbelio.action=login&login=alice&password=wonderland").getResponseCode());
    }

    /**
     * Shows the form, posts the encoded fields to its action and returns the page shown after that.
     */
    private String register(String fields) throws Exception {
        Matcher action = ACTION.matcher(get("/portlets/-/register"));
        assertTrue(action.find());
        HttpURLConnection post = open(action.group(1));
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(fields.getBytes("UTF-8"));
        out.close();
        assertEquals(302, post.getResponseCode());
        return get("/portlets/-/register");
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
