/*
 * Checks that JspFilter copies the request's document, and the files its static includes name,
 * under jspcache in the webapp directory and then forwards there. setUp makes an empty temporary
 * directory as the webapp root, offers part.jsp through the document source, and initialises the
 * filter with a servlet context rooted there; tearDown deletes the directory. filter sets a portal
 * URL and the document as request attributes before each call.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DefaultDocumentManager;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.test.MockHostConfig;
import com.belbelio.pm.util.RequestUtil;

import java.io.File;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class JspFilterTest extends TestCase {

    private File _webapp;
    private JspFilter _filter;
    private MockHttpServletResponse _response;
    private MockFilterChain _chain;

    protected void setUp() throws Exception {
        // Creating a temp file, deleting it and making a directory turns a unique temporary name
        // into an empty directory.
        _webapp = File.createTempFile("webapp", "");
        _webapp.delete();
        _webapp.mkdir();
        MockDocumentSource source = new MockDocumentSource();
        source.setDocument("/shop/part.jsp", new MockDocument("part", "UTF-8"));
        _filter = new JspFilter();
        _filter.init(new MockFilterConfig(MockPortalContext.register(
                new MockServletContext("file:" + _webapp.getAbsolutePath(), new FileSystemResourceLoader()),
                "documentManager", new DefaultDocumentManager(source, "UTF-8"))));
    }

    protected void tearDown() throws Exception {
        FileUtils.deleteDirectory(_webapp);
    }

    public void testDocumentIsCopiedWithStaticIncludesAndForwarded() throws Exception {
        String jsp = "<%@ include file=\"part.jsp\" %>hello";
        MockHttpServletRequest req = filter(new MockDocument(jsp, "UTF-8", -60));
        // The request path /shop/hello.jsp maps to /jspcache/shop/hello.jsp, and part.jsp is
        // copied beside it because the include names it.
        assertEquals("/jspcache/shop/hello.jsp", _response.getForwardedUrl());
        // After the forward, the request carries no path prefix attribute.
        assertNull(req.getAttribute(PortalUrl.REQUEST_ATTRIBUTE_PATH_PREFIX));
        assertEquals(jsp, read("hello.jsp"));
        assertEquals("part", read("part.jsp"));

        // the dispatched request passes on
        _chain = new MockFilterChain();
        // A second pass with the same, already forwarded request goes down the chain unchanged.
        _filter.doFilter(req, _response, _chain);
        assertSame(req, _chain.getRequest());
    }

    public void testCopyIsRenewedOnlyWhenDocumentChanged() throws Exception {
        // The -120 document counts as older than the copy made from the -60 one, so the copy keeps
        // "first". The document made without that argument counts as newer and replaces the copy.
        filter(new MockDocument("first", "UTF-8", -60));
        filter(new MockDocument("older", "UTF-8", -120));
        assertEquals("first", read("hello.jsp"));
        filter(new MockDocument("changed", "UTF-8"));
        assertEquals("changed", read("hello.jsp"));
    }

    private MockHttpServletRequest filter(Document document) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/shop/hello.jsp");
        RequestUtil.setPortalUrl(req, new PortalUrl(new MockHostConfig(), req));
        req.setAttribute(Document.REQUEST_ATTRIBUTE, document);
        // A fresh response per call lets the caller read this call's forwarded URL.
        _response = new MockHttpServletResponse();
        _filter.doFilter(req, _response, new MockFilterChain());
        return req;
    }

    private String read(String name) throws Exception {
        return FileUtils.readFileToString(new File(_webapp, "jspcache/shop/" + name), "UTF-8");
    }
}
