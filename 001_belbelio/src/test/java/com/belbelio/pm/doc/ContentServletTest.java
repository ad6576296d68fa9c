/*
 * Runs the shipped web application in Jetty on a free loopback port, with two additions. One is a
 * servlet that fails or sends a chosen status, mapped over an existing document; the other is an
 * error page for 410 that has no document. Requests go through open, which never follows redirects
 * and can send If-Modified-Since. The tests check statuses, headers and the error pages read from
 * the error stream. setUp and tearDown start and stop one server for each test method.
 */
package com.belbelio.pm.doc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The portal's documents in Jetty from the shipped web.xml: static documents, redirects, and errors
 * answered with the error document of web.xml or, when that is missing, with HttpError's page.
 */
public class ContentServletTest extends TestCase {

    private Server _server;

    protected void setUp() throws Exception {
        _server = new Server();
        ServerConnector connector = new ServerConnector(_server);
        connector.setHost("127.0.0.1");
        _server.addConnector(connector);
        // The web application directory is given relative to the working directory, so the tests
        // must run from the directory that holds "001_belbelio".
        WebAppContext webapp = new WebAppContext("001_belbelio/src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        // behind an existing document: a servlet that fails, and an error page that does not exist
        webapp.addServlet(FailingServlet.class, "/readme.txt");
        ((ErrorPageErrorHandler) webapp.getErrorHandler()).addErrorPage(410, "/gone.html");
        _server.setHandler(webapp);
        _server.start();
    }

    protected void tearDown() throws Exception {
        _server.stop();
    }

    public void testStaticDocument() throws Exception {
        HttpURLConnection css = open("/css/portal.css", null);
        assertEquals(200, css.getResponseCode());
        assertTrue(css.getContentType().startsWith("text/css"));
        String lastModified = css.getHeaderField("Last-Modified");
        assertNotNull(lastModified);
        // Sending the Last-Modified value back as If-Modified-Since must give 304 Not Modified,
        // since the file has not changed between the two requests.
        assertEquals(304, open("/css/portal.css", lastModified).getResponseCode());
    }

    public void testDirectoriesAndMissingPages() throws Exception {
        HttpURLConnection root = open("/", null);
        assertEquals(302, root.getResponseCode());
        // A directory request redirects to its index document; only the end of Location is
        // checked, whatever host part comes before it.
        assertTrue(root.getHeaderField("Location").endsWith("/index.html"));
        // "/css" is a directory too, but with no index document it is answered with 404, not a
        // redirect.
        assertEquals(404, open("/css", null).getResponseCode());  // no index document
        HttpURLConnection page = open("/nothere/page.html", null);
        assertEquals(302, page.getResponseCode());
        // A missing .html page redirects to its parent directory, so "/nothere/page.html" leads to
        // "/nothere".
        assertTrue(page.getHeaderField("Location").endsWith("/nothere"));
    }

    public void testErrorDocuments() throws Exception {
        HttpURLConnection missing = open("/missing.txt", null);
        assertEquals(404, missing.getResponseCode());
        // The body is read from getErrorStream, because HttpURLConnection's getInputStream throws
        // for statuses of 400 and above.
        String page = IOUtils.toString(missing.getErrorStream(), "UTF-8");
        assertTrue(page, page.contains("<h1>404 Not Found</h1>") && page.contains("/missing.txt"));

        HttpURLConnection failing = open("/readme.txt", null);
        assertEquals(500, failing.getResponseCode());
        page = IOUtils.toString(failing.getErrorStream(), "UTF-8");
        // The exception thrown by FailingServlet turns into a 500 whose page carries the exception
        // message.
        assertTrue(page, page.contains("<h1>500 ") && page.contains("broken servlet"));

        HttpURLConnection gone = open("/readme.txt?status=410", null);
        assertEquals(410, gone.getResponseCode());
        page = IOUtils.toString(gone.getErrorStream(), "UTF-8");
        // The 410 is mapped to "/gone.html", which does not exist, so the page comes from the
        // fallback, with its "410 - " heading and the request path.
        assertTrue(page, page.contains("<h1>410 - ") && page.contains("/readme.txt"));
    }

    private HttpURLConnection open(String path, String ifModifiedSince) throws Exception {
        int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // The 302 answers must stay visible with their Location header, so redirects are not
        // followed.
        connection.setInstanceFollowRedirects(false);
        if (ifModifiedSince != null) {
            connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
        }
        return connection;
    }

    /**
     * Sends the status given as parameter "status", or fails with an exception.
     */
    public static class FailingServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Without the parameter the servlet throws, and the container answers 500;
            // "?status=410" makes it send 410 instead.
            if (req.getParameter("status") == null) {
                throw new IllegalStateException("broken servlet");
            }
            res.sendError(Integer.parseInt(req.getParameter("status")));
        }
    }
}
