package com.belbelio.pm.doc;

import com.belbelio.pm.Document;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.test.MockHostConfig;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * ContentFilter over the helpers ContentFilterTest$1 (servlet context with the MIME types below),
 * $2 (document manager: "/" is a directory with index.html, paths below "/test" are missing) and
 * $3 (chain that records its call).
 */
public class ContentFilterTest extends TestCase {

    private Map<String, String> _mimeTypes = new HashMap<String, String>();
    private boolean _chainInvoked;

    private MockServletContext _context;
    private ContentFilter _filter;

    static Map<String, String> _access$000(ContentFilterTest test) {
        return test._mimeTypes;
    }

    static boolean _access$102(ContentFilterTest test, boolean invoked) {
        return test._chainInvoked = invoked;
    }

    protected void setUp() throws Exception {
        _mimeTypes.put("html", "text/html");
        _mimeTypes.put("gif", "image/gif");
        _context = new ContentFilterTest$1(this);
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("documentManager", new ContentFilterTest$2(this));
        beans.registerSingleton("hostConfig", new MockHostConfig());
        _context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, beans);
        MockFilterConfig config = new MockFilterConfig(_context);
        config.addInitParameter(ContentFilter.INIT_PARAMETER_MIME_TYPES, "text/xml, text/html");
        _filter = new ContentFilter();
        _filter.init(config);
    }

    public void testDocumentGoesDownTheChain() throws Exception {
        MockHttpServletResponse res = filter("/a/page.html", null);
        assertTrue(_chainInvoked);
        assertEquals(200, res.getStatus());
    }

    public void testDirectoryRedirectsToIndex() throws Exception {
        assertEquals("/index.html", filter("/", null).getRedirectedUrl());
        assertFalse(_chainInvoked);
    }

    public void testMissingPageRedirectsToParent() throws Exception {
        assertEquals("/test/a", filter("/test/a/x.html", null).getRedirectedUrl());
        // the URL prefix is part of the internal path and must not be doubled
        assertEquals("/test/a", filter("/test/a/x.html", "/test").getRedirectedUrl());
        assertFalse(_chainInvoked);
    }

    public void testOtherMissingDocumentsAreNotFound() throws Exception {
        assertEquals(404, filter("/test/x.gif", null).getStatus());
        assertEquals(404, filter("/test/x", null).getStatus());
        assertFalse(_chainInvoked);
    }

    private MockHttpServletResponse filter(String uri, String urlPrefix) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest(_context, "GET", uri);
        req.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX, urlPrefix);
        MockHttpServletResponse res = new MockHttpServletResponse();
        _filter.doFilter(req, res, new ContentFilterTest$3(this));
        assertNull(req.getAttribute(Document.REQUEST_ATTRIBUTE));
        return res;
    }
}
