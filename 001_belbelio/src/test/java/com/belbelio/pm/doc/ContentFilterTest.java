/*
 * Tests ContentFilter configured so that text/xml and text/html are page types, while a request's
 * MIME type comes from its extension through the _mimeTypes map. Each request goes through
 * filter(), which runs the filter with a RecordingFilterChain and then checks that no document is
 * left as a request attribute. StubDocumentManager picks the outcome by path: the root raises
 * DirectoryRequestException, paths below "test" raise DocumentNotFoundException, and any other
 * path gets a StubDocument. Every StubDocument method throws, so a filter that passed a document
 * down the chain cannot have read it.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentManager;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.test.MockHostConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import junit.framework.TestCase;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * ContentFilter over the helpers MimeTypeServletContext (servlet context with the MIME types below),
 * StubDocumentManager ("/" is a directory with index.html, paths below "/test" are missing) and
 * RecordingFilterChain (chain that records its call).
 */
public class ContentFilterTest extends TestCase {

    /**
     * Read by MimeTypeServletContext by file extension; an extension missing from the map, or a
     * path without one, gives a null MIME type.
     */
    private Map<String, String> _mimeTypes = new HashMap<String, String>();
    /**
     * Set only by RecordingFilterChain; it starts false because JUnit 3 makes a fresh instance for
     * each test method.
     */
    private boolean _chainInvoked;

    private MockServletContext _context;
    private ContentFilter _filter;

    protected void setUp() throws Exception {
        _mimeTypes.put("html", "text/html");
        _mimeTypes.put("gif", "image/gif");
        _context = new MimeTypeServletContext();
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("documentManager", new StubDocumentManager());
        beans.registerSingleton("hostConfig", new MockHostConfig());
        _context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, beans);
        MockFilterConfig config = new MockFilterConfig(_context);
        // Only these types count as pages, so a missing .html document redirects to its parent
        // while a missing .gif or extensionless path gets 404.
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
        // The root path has length 0, so the stub throws DirectoryRequestException naming
        // index.html, and the filter answers with a redirect to it instead of calling the chain.
        assertEquals("/index.html", filter("/", null).getRedirectedUrl());
        assertFalse(_chainInvoked);
    }

    public void testMissingPageRedirectsToParent() throws Exception {
        // x.html maps to text/html, a configured page type, so the missing page sends the browser
        // to its directory, /test/a.
        assertEquals("/test/a", filter("/test/a/x.html", null).getRedirectedUrl());
        // the URL prefix is part of the internal path and must not be doubled
        assertEquals("/test/a", filter("/test/a/x.html", "/test").getRedirectedUrl());
        assertFalse(_chainInvoked);
    }

    public void testOtherMissingDocumentsAreNotFound() throws Exception {
        // image/gif is not a configured type, and "/test/x" has no extension and so a null MIME
        // type; neither redirects.
        assertEquals(404, filter("/test/x.gif", null).getStatus());
        assertEquals(404, filter("/test/x", null).getStatus());
        assertFalse(_chainInvoked);
    }

    private MockHttpServletResponse filter(String uri, String urlPrefix) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest(_context, "GET", uri);
        // A null prefix stands for a request without a URL prefix, as in most tests.
        req.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX, urlPrefix);
        MockHttpServletResponse res = new MockHttpServletResponse();
        _filter.doFilter(req, res, new RecordingFilterChain());
        // Checked after every outcome (chain, redirect or 404), so the filter must not leave its
        // document on the request.
        assertNull(req.getAttribute(Document.REQUEST_ATTRIBUTE));
        return res;
    }

    private class MimeTypeServletContext extends MockServletContext {

        public String getMimeType(String file) {
            return _mimeTypes.get(new Path(file).getExtension());
        }
    }

    private static class StubDocumentManager implements DocumentManager {

        public Document getDocument(Path path) throws DocumentNotFoundException {
            // Path length 0 is the root directory; the first element "test" marks every missing
            // document.
            if (path.getLength() == 0) { throw new DirectoryRequestException(path.asString(), "index.html"); }
            else if (path.getElement(0).equals("test")) { throw new DocumentNotFoundException(path.asString());}
            else {
              return new StubDocument();
            }
        }

        public String getOutputEncoding() {
          throw new UnsupportedOperationException("getOutputEncoding not implemented");
        }
    }

    private static class StubDocument implements Document {

        public InputStream getInputStream() throws IOException {
          throw new UnsupportedOperationException("getInputStream not implemented");
        }

        public long getLastModified() {
          throw new UnsupportedOperationException("getLastModified not implemented");
        }

        public String getMimeType() {
          throw new UnsupportedOperationException("getMimeType not implemented");
        }

        public Reader getReader() throws IOException {
          throw new UnsupportedOperationException("getReader not implemented");
        }

        public URL getURL() {
          throw new UnsupportedOperationException("getURL not implemented");
        }
    }

    private class RecordingFilterChain implements FilterChain {

        public void doFilter(ServletRequest req, ServletResponse res) {
            // Only records the call; nothing is written to the response, so the status stays 200.
            _chainInvoked = true; }
    }
}
