/*
 * Runs DynamicContentFilter, PreviewContent60xHelperFilter, StaticContentServlet,
 * DynamicContentServlet, EmptyServlet and DocumentFetcher against mock servlet objects and a local
 * HTTP server. setUp registers a host config, a document manager and a template engine in a bean
 * factory, all sharing one in-memory document source. The factory is placed under the root web
 * application context attribute of the shared MockServletContext, and each filter or servlet is
 * initialised with that context. Error requests carry a 500 status and an exception. tearDown
 * removes the temporary docroot that the preview filter writes into.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.DocumentSourceTemplateEngine;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.host.SingleHostConfig;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.user.DefaultUser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The older document handlers, each configured as its code expects. The licence-gated ones are
 * run on error dispatches with an exception, which they serve without the check.
 */
public class OlderDocumentHandlersTest extends TestCase {

    private MockDocumentSource _source = new MockDocumentSource();
    /**
     * Because this returns null, content types such as text/plain for /a.txt come from the
     * FileTypeMap rather than the mock context's own lookup.
     */
    private MockServletContext _context = new MockServletContext() {
        public String getMimeType(String file) {
            return null;  // left to the default FileTypeMap
        }
    };
    private MockHttpServletResponse _response = new MockHttpServletResponse();
    private File _docroot;

    protected void setUp() throws Exception {
        // createTempFile followed by delete reserves a unique path that does not exist yet. The
        // directory under it is created by the code under test, as the preview file's location
        // shows.
        _docroot = File.createTempFile("docroot", "");
        _docroot.delete();
        // The templates rendered in these tests call no macros, so the macro library can be empty.
        _source.setDocument("/WEB-INF/templates/macros.vm", new MockDocument("", "UTF-8"));
        Properties host = new Properties();
        host.setProperty("http.enable", "true");
        host.setProperty("locales", "en");
        // Points the preview filter's copied documents into the temporary directory.
        host.setProperty("webapp.docroot", _docroot.getPath());
        SingleHostConfig config = new SingleHostConfig();
        config.setProperties(host);
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("hostConfig", config);
        beans.registerSingleton("documentManager", new DefaultDocumentManager(_source, "UTF-8"));
        beans.registerSingleton("templateEngine", new DocumentSourceTemplateEngine(_source));
        // The handlers are initialised from _context, so this attribute has to be in place before
        // any init call.
        _context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, beans);
    }

    protected void tearDown() throws Exception {
        FileUtils.deleteDirectory(_docroot);
    }

    /**
     * The filter runs the chain, captures what it writes, and merges it into the template as
     * $servletOutput. For /shop_app/item/1 the template used is /shop_app/index.html. The same URI
     * without the error attributes is refused with a PortalException.
     */
    public void testDynamicContentFilter() throws Exception {
        _source.setDocument("/shop_app/index.html",
                new MockDocument("<b>$servletOutput</b> $error.statusCode", "UTF-8"));
        DynamicContentFilter filter = new DynamicContentFilter();
        filter.init(new MockFilterConfig(_context));
        FilterChain chain = new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) throws IOException {
                res.getWriter().write("inner");
            }
        };
        filter.doFilter(errorRequest("/shop_app/item/1"), _response, chain);
        assertEquals("<b>inner</b> 500", _response.getContentAsString());
        try {
            filter.doFilter(new MockHttpServletRequest(_context, "GET", "/shop_app/item/1"),
                    new MockHttpServletResponse(), chain);
            fail("no licence");
        } catch (PortalException e) {
        }
    }

    /**
     * For an error request the filter copies the document at the request path to
     * htdocs/mastertemplate under the docroot. It then forwards to the same path under
     * /htdocs/mastertemplate. The overridden getRequestDispatcher records the forward targets
     * instead of dispatching, and the chain is null, so this path must not call it.
     */
    public void testPreviewContent60xHelperFilter() throws Exception {
        _source.setDocument("/a/page.html", new MockDocument("preview", "UTF-8"));
        PreviewContent60xHelperFilter filter = new PreviewContent60xHelperFilter();
        filter.init(new MockFilterConfig(_context));
        final List<String> forwards = new ArrayList<String>();
        MockHttpServletRequest request = new MockHttpServletRequest(_context, "GET", "/a/page.html") {
            public RequestDispatcher getRequestDispatcher(final String path) {
                return new RequestDispatcher() {
                    public void forward(ServletRequest req, ServletResponse res) {
                        forwards.add(path);
                    }
                    public void include(ServletRequest req, ServletResponse res) {
                    }
                };
            }
        };
        setError(request);
        filter.doFilter(request, _response, null);
        assertEquals(Collections.singletonList("/htdocs/mastertemplate/a/page.html"), forwards);
        assertEquals("preview", FileUtils.readFileToString(
                new File(_docroot, "htdocs/mastertemplate/a/page.html"), "UTF-8"));
    }

    /**
     * With no document at the path the filter writes its own error page. The request path in that
     * page is HTML-escaped, so & appears as &amp;.
     */
    public void testPreviewContent60xHelperFilterFallbackPageIsEscaped() throws Exception {
        PreviewContent60xHelperFilter filter = new PreviewContent60xHelperFilter();
        filter.init(new MockFilterConfig(_context));
        filter.doFilter(errorRequest("/q&a.html"), _response, null);  // no such document
        String page = _response.getContentAsString();
        assertTrue(page, page.contains("<h2>Internal Server Error</h2>"));
        assertTrue(page, page.contains("cannot find document: /q&amp;a.html"));
    }

    /**
     * The Last-Modified value from the first response is sent back as If-Modified-Since, and the
     * second request is answered with 304 Not Modified.
     */
    public void testStaticContentServlet() throws Exception {
        _source.setDocument("/a.txt", new MockDocument("text", "UTF-8", -60));
        StaticContentServlet servlet = new StaticContentServlet();
        servlet.init(new MockServletConfig(_context));
        servlet.service(new MockHttpServletRequest(_context, "GET", "/a.txt"), _response);
        assertEquals("text", _response.getContentAsString());
        // The type combines text/plain from the FileTypeMap with the document's UTF-8 encoding.
        assertEquals("text/plain; charset=UTF-8", _response.getContentType());
        MockHttpServletRequest again = new MockHttpServletRequest(_context, "GET", "/a.txt");
        again.addHeader("If-Modified-Since", _response.getHeader("Last-Modified"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(again, response);
        assertEquals(304, response.getStatus());
    }

    /**
     * The servlet keeps the 500 from the error attributes as the response status, and renders both
     * the page's path and that status.
     */
    public void testDynamicContentServlet() throws Exception {
        _source.setDocument("/page.html",
                new MockDocument("<b>$document.path</b> $error.statusCode", "UTF-8"));
        DynamicContentServlet servlet = new DynamicContentServlet();
        servlet.init(new MockServletConfig(_context));
        servlet.service(errorRequest("/page.html"), _response);
        assertEquals(500, _response.getStatus());
        assertEquals("<b>/page.html</b> 500", _response.getContentAsString());
        assertEquals("text/html; charset=UTF-8", _response.getContentType());
    }

    /**
     * Any GET is answered with status 200 and an empty body.
     */
    public void testEmptyServlet() throws Exception {
        new EmptyServlet().service(new MockHttpServletRequest("GET", "/any"), _response);
        assertEquals(200, _response.getStatus());
        assertEquals("", _response.getContentAsString());
    }

    /**
     * The local server sends back the request URI it received as the body, with status 404, so the
     * body shows exactly what DocumentFetcher requested. The server's address is given both as the
     * base URL and as the second argument, and the fetcher then sends the full URL. The test also
     * shows that the 404 body is returned as content.
     */
    public void testDocumentFetcherThroughProxy() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress().getPort() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // a proxy is sent the absolute URL
                byte[] body = exchange.getRequestURI().toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort();
            DocumentFetcher fetcher = new DocumentFetcher("http://" + address, address);
            assertEquals("http://" + address + "/a.txt",
                    IOUtils.toString(fetcher.getReader(null, new Path("/a.txt"))));
            // The user's jsessionid entry is appended as a path parameter, so /a.txt becomes
            // /a.txt;jsessionid=abc.
            DefaultUser user = new DefaultUser("alice", Collections.singletonMap(
                    "jsessionid", "abc"), Collections.<String>emptySet());
            assertEquals("http://" + address + "/a.txt;jsessionid=abc",
                    IOUtils.toString(fetcher.getInputStream(user, new Path("/a.txt"))));
        } finally {
            // Runs in finally with no delay, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    private MockHttpServletRequest errorRequest(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest(_context, "GET", uri);
        setError(request);
        return request;
    }

    /**
     * Sets both a 500 status and an exception attribute, which together make the handlers treat
     * the request as an error dispatch.
     */
    private static void setError(MockHttpServletRequest request) {
        request.setAttribute(HttpError.KEY_STATUS_CODE, new Integer(500));
        request.setAttribute(HttpError.KEY_ERROR_EXCEPTION, new IllegalStateException("failed"));
    }
}
