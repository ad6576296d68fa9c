/*
 * Checks how LanguageFilter, through the TestLanguageFilter subclass, picks a request's locales.
 * setUp builds a single-host config with the locales en and de, and initialises the filter with
 * lang as the request parameter and language as the user attribute. TestLanguageFilter and
 * MockChain are both constructed with this test, and the static getters expose its current host
 * config and request. For that reason filter stores the request before each call. A lang parameter
 * is kept in the session and answered with a redirect. Later requests take their locale from the
 * session, then the user attribute, then the header, then the host default.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DefaultDocumentManager;
import com.belbelio.pm.host.SingleHostConfig;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.user.AuthenticatedHttpServletRequest;
import com.belbelio.pm.user.DefaultUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Runs TestLanguageFilter (host config from this test) with MockChain recording what it passed on.
 */
public class LanguageFilterTest extends TestCase {

    private SingleHostConfig _hostConfig;
    private HttpServletRequest _request;
    private TestLanguageFilter _filter;
    private MockHttpServletResponse _response;

    /**
     * Gives the helper classes that hold this test the host config built in setUp.
     */
    static HostConfig getHostConfig(LanguageFilterTest test) {
        return test._hostConfig;
    }

    /**
     * Returns the request of the filter call in progress.
     */
    static HttpServletRequest getRequest(LanguageFilterTest test) {
        return test._request;
    }

    protected void setUp() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("http.enable", "true");
        properties.setProperty("http.host", "localhost");
        properties.setProperty("http.port", "80");
        // The host offers en and de, so fr is not among them.
        properties.setProperty("locales", "en, de");
        _hostConfig = new SingleHostConfig();
        _hostConfig.setProperties(properties);
        MockFilterConfig config = new MockFilterConfig(MockPortalContext.create(
                "documentManager", new DefaultDocumentManager(new MockDocumentSource(), "UTF-8")));
        config.addInitParameter("requestParameterName", "lang");
        config.addInitParameter("userAttribute", "language");
        _filter = new TestLanguageFilter(this);
        _filter.init(config);
    }

    public void testParameterIsStoredInSessionAndRedirected() throws Exception {
        MockHttpServletRequest req = request("de", null);
        MockChain chain = filter(req);
        assertFalse(chain.isDone());
        // A valid lang parameter is not passed on; the filter redirects to the page path instead.
        assertEquals("/page.html", _response.getRedirectedUrl());

        // the session language beats the header
        MockHttpServletRequest next = request(null, "fr");
        // Sharing the session gives the German choice precedence over the fr header.
        next.setSession(req.getSession());
        chain = filter(next);
        assertEquals(Collections.singletonList(Locale.GERMAN), chain.getLocales());
        assertEquals("de", chain.getSession().getAttribute(LanguageFilter.SESSION_KEY_LANG));
    }

    public void testInvalidParameterClearsSessionLanguage() throws Exception {
        // fr is not a host locale, so the earlier de is removed from the session and the request
        // still redirects.
        MockHttpServletRequest req = request("fr", null);
        MockHttpSession session = new MockHttpSession();
        session.setAttribute(LanguageFilter.SESSION_KEY_LANG, "de");
        req.setSession(session);
        assertFalse(filter(req).isDone());
        assertEquals("/page.html", _response.getRedirectedUrl());
        assertNull(session.getAttribute(LanguageFilter.SESSION_KEY_LANG));
    }

    public void testUserAttributeThenAcceptHeaderThenHostDefault() throws Exception {
        // The user's language attribute de beats the fr header and reaches the chain through a
        // wrapping request holding only that locale.
        MockChain chain = filter(new AuthenticatedHttpServletRequest(request(null, "fr"), new DefaultUser(
                "bob", Collections.singletonMap("language", "de"), Collections.<String>emptySet()), null));
        assertTrue(chain.isWrapped());
        assertEquals(Collections.singletonList(Locale.GERMAN), chain.getLocales());

        // the container's locales from the header stay
        chain = filter(request(null, "fr"));
        // With only a header, the request goes on unwrapped with fr followed by the mock's default
        // en.
        assertFalse(chain.isWrapped());
        assertEquals(Arrays.asList(Locale.FRENCH, Locale.ENGLISH), chain.getLocales());

        // With neither source, the request is wrapped with the host default en only.
        chain = filter(request(null, null));
        assertTrue(chain.isWrapped());
        assertEquals(Collections.singletonList(Locale.ENGLISH), chain.getLocales());
    }

    private MockHttpServletRequest request(String lang, String acceptLanguage) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/page.html");
        if (lang != null) {
            req.setParameter("lang", lang);
        }
        if (acceptLanguage != null) {
            req.addHeader("Accept-Language", acceptLanguage);
            // addPreferredLocale puts the locale ahead of the mock request's default English, so
            // getLocales yields that language first and then English.
            req.addPreferredLocale(new Locale(acceptLanguage));
        }
        return req;
    }

    private MockChain filter(HttpServletRequest req) throws Exception {
        // Set before the call so that the static getter returns this request while the filter
        // runs.
        _request = req;
        _response = new MockHttpServletResponse();
        MockChain chain = new MockChain(this);
        _filter.doFilter(req, _response, chain);
        return chain;
    }
}
