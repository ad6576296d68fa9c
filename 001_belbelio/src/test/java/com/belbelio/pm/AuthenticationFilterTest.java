/*
 * Exercises AuthenticationFilter with Spring's mock servlet objects. setUp builds a directory with
 * one user and password and wraps it in a user manager. It registers that manager, a session
 * invalidator and a document manager in the servlet context the filter is initialised with, and
 * names the remote login transformer in an init parameter. Each filter call gets a fresh response
 * and chain. The request the chain received tells whether the filter passed the request on, and as
 * which user. Form login, ticket login, container remote users and logout are covered.
 */
package com.belbelio.pm;

import com.belbelio.libs.ticket.TicketMachine;
import com.belbelio.libs.util.DomainRemovingTransformer;
import com.belbelio.pm.doc.DefaultDocumentManager;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.user.AuthenticatedHttpServletRequest;
import com.belbelio.pm.user.DefaultUserManager;
import com.belbelio.pm.user.DummyUserDirectory;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class AuthenticationFilterTest extends TestCase {

    private MockServletContext _context;
    private AuthenticationFilter _filter;
    private MockHttpServletResponse _response;
    private MockFilterChain _chain;

    protected void setUp() throws Exception {
        DummyUserDirectory directory = new DummyUserDirectory();
        // The password attribute is both the only attribute name configured and the attribute
        // named as holding the password. afterPropertiesSet comes after all setters, as a
        // container would call it.
        directory.setAttributeNames(Collections.singleton("password"));
        directory.setPasswordAttributeName("password");
        Map<String, Map<String, Object>> users = new HashMap<String, Map<String, Object>>();
        // The inner map is a mutable HashMap copy rather than the immutable singletonMap itself.
        users.put("alice", new HashMap<String, Object>(Collections.singletonMap("password", "wonderland")));
        directory.setAttributes(users);
        directory.afterPropertiesSet();
        DefaultUserManager userManager = new DefaultUserManager();
        userManager.setUserDirectory(directory);
        _context = MockPortalContext.create("userManager", userManager,
                "sessionInvalidator", new DefaultSessionInvalidator(),
                "documentManager", new DefaultDocumentManager(new MockDocumentSource(), "UTF-8"));
        MockFilterConfig config = new MockFilterConfig(_context);
        config.addInitParameter("remoteLoginTransformer", DomainRemovingTransformer.class.getName());
        _filter = new AuthenticationFilter();
        _filter.init(config);
    }

    public void testLoginKeepsSessionAttributesAndRedirectsWithoutQuery() throws Exception {
        // Login and password are padded with spaces, and the login still succeeds.
        MockHttpServletRequest req = request("login", " alice ", " wonderland ");
        HttpSession old = req.getSession();
        old.setAttribute("cart", "3 books");
        // The query string repeats the credentials, but the expected redirect URL has no query, so
        // they do not reappear in the address.
        req.setQueryString("com.belbelio.action=login&login=alice&password=wonderland");
        filter(req);
        assertEquals("http://localhost:80/page.html", _response.getRedirectedUrl());
        // A redirect means the chain got no request. The session is then a new object that still
        // holds the old session's attributes.
        assertNull(_chain.getRequest());
        HttpSession session = req.getSession(false);
        assertNotSame(old, session);
        assertEquals("3 books", session.getAttribute("cart"));
        // the next request of the session carries the user
        assertEquals("alice", user(filter(session, request(null, null, null))));
    }

    public void testWrongPasswordRedirectNoAndLogout() throws Exception {
        MockHttpServletRequest req = request("login", "alice", "builder");
        // A wrong password neither authenticates nor redirects. user() would fail on a null
        // request, so the request did go down the chain, without a principal.
        assertNull(user(filter(req)));
        assertNull(_response.getRedirectedUrl());

        req = request("login", "alice", "wonderland");
        // With redirect=no, a successful login passes the request on instead of redirecting,
        // wrapped with the user and the FORM auth type.
        req.setParameter("redirect", "no");
        HttpServletRequest downstream = filter(req);
        assertTrue(downstream instanceof AuthenticatedHttpServletRequest);
        assertEquals("alice", user(downstream));
        assertEquals("FORM", downstream.getAuthType());

        HttpSession session = req.getSession(false);
        // Logout redirects and leaves no attributes in the session that the login created.
        filter(session, request("logout", null, null));
        assertNotNull(_response.getRedirectedUrl());
        assertFalse(session.getAttributeNames().hasMoreElements());
    }

    public void testRemoteUserIsAdoptedThroughTransformer() throws Exception {
        MockHttpServletRequest req = request(null, null, null);
        // Remote users written as DOMAIN\name and as name@domain both map to the same login
        // through the transformer. A remote user the directory does not know stays anonymous and
        // is still passed on.
        req.setRemoteUser("CORP\\alice");
        assertEquals("alice", user(filter(req)));
        req = request(null, null, null);
        req.setRemoteUser("alice@CORP.EXAMPLE");
        assertEquals("alice", user(filter(req)));
        req = request(null, null, null);
        req.setRemoteUser("CORP\\mallory");
        assertNull(user(filter(req)));
    }

    public void testTicketLogsInOnce() throws Exception {
        String ticket = TicketMachine.getInstance().createTicket("alice", "wonderland");
        // A ticket made from the user's credentials logs the user in. The user is then seen on a
        // later request that joins the same session.
        MockHttpServletRequest req = request("login", null, null);
        req.setParameter("ticket", ticket);
        filter(req);
        assertEquals("alice", user(filter(req.getSession(false), request(null, null, null))));

        // The same ticket used a second time gives no user, so a ticket works only once.
        req = request("login", null, null);
        req.setParameter("ticket", ticket);
        assertNull(user(filter(req)));
    }

    /**
     * Builds a GET for /page.html in which each non-null argument becomes a request parameter; a
     * null argument leaves that parameter out entirely.
     */
    private MockHttpServletRequest request(String action, String login, String password) {
        MockHttpServletRequest req = new MockHttpServletRequest(_context, "GET", "/page.html");
        if (action != null) {
            req.setParameter("com.belbelio.action", action);
        }
        if (login != null) {
            req.setParameter("login", login);
        }
        if (password != null) {
            req.setParameter("password", password);
        }
        return req;
    }

    private HttpServletRequest filter(HttpSession session, MockHttpServletRequest req) throws Exception {
        // Joining the request to an existing session lets the filter see what an earlier call left
        // there.
        req.setSession(session);
        return filter(req);
    }

    /**
     * The request the filter passed down the chain, null after a redirect.
     */
    private HttpServletRequest filter(MockHttpServletRequest req) throws Exception {
        // The response and chain are fresh on every call, so _response and _chain always describe
        // the last call.
        _response = new MockHttpServletResponse();
        _chain = new MockFilterChain();
        _filter.doFilter(req, _response, _chain);
        return (HttpServletRequest) _chain.getRequest();
    }

    /**
     * Yields null when the request has no principal, so an anonymous pass-through reads as null.
     */
    private static String user(HttpServletRequest req) {
        Principal principal = req.getUserPrincipal();
        return principal == null ? null : principal.getName();
    }
}
