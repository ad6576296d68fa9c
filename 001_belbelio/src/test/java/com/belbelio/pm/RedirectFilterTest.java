/*
 * Drives RedirectFilter against redirect tables kept in an in-memory document source, in
 * properties and XML form, under the context path "/portal". createFilter wires a
 * DefaultDocumentManager over the shared source into a mock portal context. The filter helper then
 * reports the redirect target for a request, or null when the request went down the chain.
 * Replacing the document in the source between requests checks that the filter uses the new table
 * without being rebuilt.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DefaultDocumentManager;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;

import junit.framework.TestCase;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RedirectFilterTest extends TestCase {

    private final MockDocumentSource _source = new MockDocumentSource();

    public void testPropertiesTableRedirectsAndReloadsWhenChanged() throws Exception {
        RedirectFilter filter = createFilter("/redirects.properties");
        // The table document does not exist yet, so every request passes on.
        assertNull(filter(filter, "/old.html"));

        _source.setDocument("/redirects.properties", new MockDocument(
                "/old.html=/new.html\n/away=http://www.example.org/\n", "UTF-8", -10));
        assertEquals("/portal/new.html", filter(filter, "/old.html"));
        assertEquals("http://www.example.org/", filter(filter, "/away"));
        assertNull(filter(filter, "/other.html"));

        _source.setDocument("/redirects.properties", new MockDocument("/old.html=/newer.html\n", "UTF-8"));
        // The same filter now answers from the replaced document, so the table is read again once
        // the document has changed.
        assertEquals("/portal/newer.html", filter(filter, "/old.html"));
    }

    public void testXmlTable() throws Exception {
        _source.setDocument("/redirects.xml", new MockDocument("<?xml version=\"1.0\"?>"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                + "<properties><entry key=\"/old.html\">/new.html</entry></properties>", "UTF-8"));
        assertEquals("/portal/new.html", filter(createFilter("/redirects.xml"), "/old.html"));
    }

    private RedirectFilter createFilter(String propertiesPath) throws Exception {
        MockFilterConfig config = new MockFilterConfig(MockPortalContext.create(
                "documentManager", new DefaultDocumentManager(_source, "UTF-8")));
        config.addInitParameter("propertiesPath", propertiesPath);
        RedirectFilter filter = new RedirectFilter();
        filter.init(config);
        return filter;
    }

    /**
     * The redirect target, null when the request passed on.
     */
    private static String filter(RedirectFilter filter, String path) throws Exception {
        // The URI carries the context path, as a container sends it, so the table key "/old.html"
        // only matches once "/portal" is taken off.
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/portal" + path);
        req.setContextPath("/portal");
        MockHttpServletResponse res = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(req, res, chain);
        // Exactly one of the two outcomes must happen: the mock chain keeps a request only when
        // the filter called it, and then no redirect may have been sent.
        assertEquals(res.getRedirectedUrl() == null, chain.getRequest() != null);
        return res.getRedirectedUrl();
    }
}
