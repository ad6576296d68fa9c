package com.belbelio.pm.util;

import com.belbelio.pm.portlet.request.ActionResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Encodes URLs in Jetty for a servlet response and the portal's portlet response around it.
 */
public class SessionIdEncoderTest extends TestCase {

    public static class EncodingServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // getSession(true) creates the session; the request carries no session cookie, so the
            // test expects the id appended to encoded URLs.
            String id = req.getSession(true).getId();
            PrintWriter out = res.getWriter();
            out.println(id);
            out.println(SessionIdEncoder.getInstance(res).encodeURL("/portal/index.html"));
            // The portlet response wraps the servlet response; its second argument is passed as
            // null.
            SessionIdEncoder portlet = SessionIdEncoder.getInstance(new ActionResponse(res, null));
            out.println(portlet.encodeURL("/portal/news.html"));
            try {
                // A relative URL makes the portlet-side encoder throw IllegalArgumentException.
                portlet.encodeURL("news.html");
            } catch (IllegalArgumentException e) {
                out.println("refused");
            }
        }
    }

    public void testEncodeURL() throws Exception {
        Server server = new Server();
        // No port is set, so Jetty binds a free port, read with getLocalPort after start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(EncodingServlet.class, "/*");
        server.setHandler(context);
        server.start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(
                    "http://127.0.0.1:" + connector.getLocalPort() + "/").openStream()));
            String id = in.readLine();
            // startsWith allows the server to append more after the session id.
            assertTrue(in.readLine().startsWith("/portal/index.html;jsessionid=" + id));
            assertTrue(in.readLine().startsWith("/portal/news.html;jsessionid=" + id));
            assertEquals("refused", in.readLine());
        } finally {
            server.stop();
        }
    }
}
