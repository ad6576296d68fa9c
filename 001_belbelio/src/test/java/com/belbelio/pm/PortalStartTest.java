/*
 * Boots the shipped web application directory in Jetty on a loopback connector. It then checks
 * that the servlet context yields the portal's services and beans, and that plain HTTP requests
 * get the expected statuses. setUp starts a fresh server before each test method and tearDown
 * stops it. open reads the port from the running connector, so it only works between the two.
 */
package com.belbelio.pm;

import com.belbelio.pm.portlet.PortletContainer;
import com.belbelio.pm.user.AuthorizationManager;
import com.belbelio.pm.user.UserManager;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletContext;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the portal web application from its web.xml in Jetty, as the start command does.
 */
public class PortalStartTest extends TestCase {

    private Server _server;
    private WebAppContext _webapp;

    protected void setUp() throws Exception {
        _server = new Server();
        ServerConnector connector = new ServerConnector(_server);
        connector.setHost("127.0.0.1");
        // No port is set, so the connector binds a free port when the server starts, and open asks
        // for that port instead of using a fixed number.
        _server.addConnector(connector);
        _webapp = new WebAppContext("001_belbelio/src/main/webapp", "/");
        _webapp.setParentLoaderPriority(true);
        // A failing listener or servlet at startup then throws out of start, so setUp fails rather
        // than the test running against a half-started context.
        _webapp.setThrowUnavailableOnStartupException(true);
        _server.setHandler(_webapp);
        _server.start();
    }

    protected void tearDown() throws Exception {
        _server.stop();
    }

    public void testStartAndServe() throws Exception {
        // Every lookup goes through the servlet context Jetty built from web.xml, so a null here
        // points at the shipped configuration.
        ServletContext context = _webapp.getServletContext();
        assertNotNull(Factory.getHostConfig(context));
        assertNotNull(Factory.getDocumentManager(context));
        assertNotNull(Factory.getAuthorizationManager(context));
        assertNotNull(Factory.getPortletContainer(context));
        assertNotNull(Factory.getBean(context, TemplateEngine.class));
        assertNotNull(Factory.getBean(context, UserManager.class));
        assertNotNull(Factory.getBean(context, SessionInvalidator.class));
        assertNotNull(Factory.getBean(context, PermissionManager.class));
        assertNotNull(Factory.getBean(context, "handlerMap"));

        // A static stylesheet must come back with a CSS content type and its real content, not an
        // error page with status 200.
        HttpURLConnection css = open("/css/portal.css");
        assertEquals(200, css.getResponseCode());
        assertTrue(css.getContentType().startsWith("text/css"));
        assertTrue(IOUtils.toString(css.getInputStream(), "UTF-8").contains("font-family"));
        assertEquals(404, open("/missing.txt").getResponseCode());
        // no licence is shipped, so pages stay behind the licence check
        assertEquals(403, open("/index.html").getResponseCode());
    }

    private HttpURLConnection open(String path) throws Exception {
        int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so each assertion sees the first status the server sends.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
