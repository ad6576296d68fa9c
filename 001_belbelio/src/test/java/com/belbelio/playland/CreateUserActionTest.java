package com.belbelio.playland;

import com.belbelio.libs.web.form.BooleanField;
import com.belbelio.libs.web.form.EmailField;
import com.belbelio.libs.web.form.Form;
import com.belbelio.libs.web.form.FormComponent;
import com.belbelio.libs.web.form.TextField;
import com.belbelio.libs.web.form.TextItem;
import com.belbelio.pm.Factory;
import com.belbelio.pm.test.MockPmActionRequest;
import com.belbelio.pm.test.MockPmPortletContext;
import com.belbelio.pm.user.User;
import com.belbelio.pm.user.UserManager;
import com.belbelio.pm.util.EmailTest;
import com.belbelio.portlet.flow.ActionFailedException;
import com.belbelio.portlet.flow.Flow;
import com.icegreen.greenmail.util.GreenMail;

import java.util.Arrays;
import java.util.HashSet;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Runs the registration step with the shipped application context and a form read from a request.
 */
public class CreateUserActionTest extends TestCase {

    private XmlWebApplicationContext _wac;
    private MockPmActionRequest _request;
    private GreenMail _smtp;

    protected void setUp() throws Exception {
        _smtp = EmailTest.smtp();
        _wac = new XmlWebApplicationContext();
        _wac.setServletContext(new MockServletContext(
            "001_belbelio/src/main/webapp", new FileSystemResourceLoader()));
        _wac.refresh();
        MockPmPortletContext context = new MockPmPortletContext();
        context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, _wac);
        _request = new MockPmActionRequest(context);
        _request.setSession(new MockPortletSession(context));
    }

    protected void tearDown() {
        _wac.close();
    }

    public void testRegistersUserAndMailsPassword() throws Exception {
        assertEquals("messageDone", register("carol", "Carol Jürgens", true));

        UserManager users = Factory.getUserManager(_request.getPortletSession().getPortletContext());
        User carol = users.fetchUser("carol", "geheim");
        assertEquals("carol@example.org", carol.getAttribute("email"));
        assertEquals(new HashSet<String>(Arrays.asList("live_standard", "live_premium")),
                     carol.getPermissions());
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals("Registrierung für Mein Beispielportal", mail.getSubject());
        assertEquals("Mein Beispielportal <postmaster@localhost>",
                     ((InternetAddress) mail.getFrom()[0]).toUnicodeString());
        assertEquals("Carol Jürgens", ((InternetAddress) mail.getAllRecipients()[0]).getPersonal());
        String text = (String) mail.getContent();
        assertTrue(text, text.startsWith("Hallo Carol Jürgens,"));
        assertTrue(text, text.contains("Benutzername: carol"));
        assertTrue(text, text.contains("Passwort: geheim"));
    }

    public void testDuplicateLoginFails() throws Exception {
        try {
            register("alice", "Alice B.", false);
            fail();
        } catch (ActionFailedException e) {
            assertEquals("errorDuplicateLogin", e.getMessage());
        }
        User alice = Factory.getUserManager(_request.getPortletSession().getPortletContext())
            .fetchUser("alice", "wonderland");
        assertEquals("Alice", alice.getAttribute("realName"));
        assertEquals(0, _smtp.getReceivedMessages().length);
    }

    private String register(String login, String realName, boolean premium) throws Exception {
        BooleanField groups = new BooleanField("groups", false);
        groups.setItem(new TextItem("premium"));
        final Form form = new Form(new FormComponent[] {
            new TextField("login", true), new TextField("password", true),
            new EmailField("email", true), new TextField("realName", true), groups});
        _request.setParameter("login", login);
        _request.setParameter("password", "geheim");
        _request.setParameter("email", login + "@example.org");
        _request.setParameter("realName", realName);
        if (premium) {
            _request.setParameter("groups", "premium");
        }
        form.init(_request);
        assertFalse(form.hasError());
        Flow flow = new Flow() {
            public Form getForm(int index) {
                return form;
            }
        };
        return new CreateUserAction().execute(flow, _request).getKey();
    }
}
