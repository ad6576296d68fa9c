/*
 * Runs copies of the portal web application in embedded Jetty servers and checks that the proxy
 * portlet container of one portal shows portlets served elsewhere: by another context of the same
 * server, by a portal on another server over HTTP, and by a WSRP producer. Each test maps a path
 * prefix to its target through setPortletPathMapping or setWsrpPathMapping after the servers
 * start, then drives the portal with raw HttpURLConnection requests. open and respond share
 * _cookie and _location across requests, so a test behaves like one browser session. tearDown
 * stops every server and producer the tests recorded.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.Factory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.UnavailableException;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import standin.wsrp.WsrpProducer;

/**
 * The portal in Jetty shows portlets of another web application, of another portal and of a WSRP
 * producer on its portlet index page (/portlets/...).
 */
public class ProxyPortletContainerTest extends TestCase {

    /**
     * Matches a form's action attribute whose URL names ActionUrl; getActionUrl takes the first
     * match only.
     */
    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*ActionUrl[^\"]*)\"");

    /**
     * Every started server and producer is recorded here, so tearDown can stop it even when a test
     * fails.
     */
    private final List<Server> _servers = new ArrayList<Server>();
    private final List<WsrpProducer> _producers = new ArrayList<WsrpProducer>();
    /**
     * The name=value part of the last Set-Cookie header, sent back on every later request.
     */
    private String _cookie;
    /**
     * Location header of the last response, or null if it had none.
     */
    private String _location;

    protected void tearDown() throws Exception {
        for (Server server : _servers) {
            server.stop();
        }
        for (WsrpProducer producer : _producers) {
            producer.stop();
        }
    }

    /**
     * Both contexts run in one server; each needs its own mapping for the prefix. The action URL
     * keeps the front portal's /portlets/other prefix, the post answers with a redirect, and the
     * posted login shows in the next render through the proxy.
     */
    public void testPortletOfAnotherContext() throws Exception {
        WebAppContext portal = createPortal("/");
        WebAppContext other = createPortal("/other");
        start(portal, other);
        getContainer(portal).setPortletPathMapping(mapping("/other", "/other"));
        getContainer(other).setPortletPathMapping(mapping("/other", "."));
        String page = get(portal, "/portlets/other/password");
        String action = getActionUrl(page);
        assertTrue(action, action.startsWith("/portlets/other/password/0/"));
        assertEquals(302, post(portal, action, "login=nobody"));
        assertTrue(get(portal, "/portlets/other/password").contains("value=\"nobody\""));
    }

    public void testPortletOfAPortalOnAnotherServer() throws Exception {
        WebAppContext portal = createPortal("/");
        WebAppContext remote = createPortal("/");
        // the remote portal answers slower than milliseconds would allow
        remote.addFilter(new FilterHolder(new SlowFilter()), "/invoke/*",
                EnumSet.of(DispatcherType.REQUEST));
        // Records every Cookie header the remote portal receives; it is checked at the end of the
        // test.
        CookieFilter cookies = new CookieFilter();
        remote.addFilter(new FilterHolder(cookies), "/invoke/*", EnumSet.of(DispatcherType.REQUEST));
        start(portal);
        Server remoteServer = start(remote);
        // getLocalPort gives the port Jetty picked, as the connector is given no port.
        getContainer(portal).setPortletPathMapping(mapping("/remote", "http://127.0.0.1:"
                + ((ServerConnector) remoteServer.getConnectors()[0]).getLocalPort()));
        getContainer(remote).setPortletPathMapping(mapping("/remote", "."));
        String action = getActionUrl(get(portal, "/portlets/remote/password"));
        assertTrue(action, action.startsWith("/portlets/remote/password/0/"));
        // _cookie now holds the front portal's session cookie, taken from the last response.
        String session = _cookie;
        // the browser sends its session cookie after another one
        _cookie = "theme=blue; " + session;
        // the parameter of the URL goes into the form body sent to the remote portal
        assertEquals(302, post(portal, action + "?extra=1", "login=nobody"));
        // back to the page of this portal, not of the remote one
        assertTrue(_location, _location.startsWith("/portlets/remote/password"));
        assertTrue(get(portal, "/portlets/remote/password").contains("value=\"nobody\""));
        // The front portal's session id must not be forwarded: no Cookie header the remote portal
        // got may contain it, even though the browser sent it after another cookie.
        for (String cookie : cookies._cookies) {
            assertFalse(cookie, cookie.contains(session));
        }
    }

    /**
     * The portal's idle limit for portlet instances is cut to one second, so the wait near the end
     * expires the instance.
     */
    public void testPortletOfAWsrpProducer() throws Exception {
        WsrpProducer producer = new WsrpProducer(0, false, true);
        _producers.add(producer);
        WebAppContext portal = createPortal("/");
        start(portal);
        getContainer(portal).setMaxIdleSecondsOfPortlets(1);
        // Registers the producer only after the portal has started, then publishes the refresh
        // event.
        startWsrp(portal, "/wsrp1", producer);
        assertTrue(get(portal, "/portlets/").contains("href=\"/portlets/wsrp1/greeter\""));
        String page = get(portal, "/portlets/wsrp1/greeter");
        // The title links to the portlet's own path followed by an encoded segment, and an edit
        // link appears as it does for local portlets.
        assertTrue(page, page.contains("Greeter <a href=\"/portlets/wsrp1/greeter/0/"));
        assertTrue(page.contains("/-/edit/com.belbelio.pm.portlet.request.RenderUrl\">edit.gif"));
        assertTrue(page.contains("Hello, stranger!"));
        // The markup names the producer session and the cookie used for the markup call.
        assertTrue(page.contains("session s2, cookie wsrpCookie=c1"));
        String action = getActionUrl(page);
        // The producer's interaction state travels URL-encoded as a query parameter of the
        // consumer's action URL.
        assertTrue(action.endsWith("/-/-/com.belbelio.pm.portlet.request.ActionUrl"
                + "?wsrp%3AinteractionState=greet"));
        assertEquals(302, post(portal, action, "name=Alice"));
        page = get(portal, "/portlets/wsrp1/greeter");
        assertTrue(page.contains("Hello, Alice!"));

        // Resource links in the markup point to the portal's /com.belbelio.wsrp.resource/ path.
        // Fetching one sends the producer cookie, and URLs inside the CSS are rewritten to the
        // same path.
        Matcher resource = Pattern.compile("href=\"(/com.belbelio.wsrp.resource/[^\"]*/r)\"")
                .matcher(page);
        assertTrue(resource.find());
        String css = get(portal, resource.group(1));
        assertTrue(css.contains("cookie: wsrpCookie=c1"));
        assertTrue(css.contains("url(/com.belbelio.wsrp.resource/"));

        // a producer that forgot the session: the markup is fetched again in a new one
        producer.dropSessions();
        // After dropSessions the next render still shows the posted name. last with back 2 reads
        // index size - 3, the third call from the end, which is a getMarkup with the cookie.
        assertTrue(get(portal, "/portlets/wsrp1/greeter").contains("Hello, Alice!"));
        assertEquals(producer.getCalls().toString(), "getMarkup wsrpCookie=c1", last(producer, 2));
        // A later render runs in the new producer session.
        assertTrue(get(portal, "/portlets/wsrp1/greeter").contains("session s4"));
        // the portlet instance expires, and its producer session is released
        Thread.sleep(2100);
        get(portal, "/portlets/wsrp1/greeter");
        // After a wait longer than twice the one-second limit, and one more request, the released
        // list holds only s4.
        assertEquals(Arrays.asList("s4"), producer.getReleasedSessions());
        // An unknown portlet name under a mapped WSRP path is refused with UnavailableException.
        try {
            getContainer(portal).createPortletInstance(
                    new MockHttpServletRequest(), new PortletId("/wsrp1", "unknown", null));
            fail();
        } catch (UnavailableException e) {
            assertTrue(e.getMessage().contains("Unknown portlet"));
        }
    }

    public void testWsrpRegistrationRefusedWithoutLicence() throws Exception {
        // With these constructor flags the producer stays out of the index, its portlet renders no
        // portlet box, creating an instance throws UnsupportedOperationException, and no register
        // call reaches it.
        WsrpProducer producer = new WsrpProducer(0, true, false);
        _producers.add(producer);
        WebAppContext portal = createPortal("/");
        start(portal);
        startWsrp(portal, "/wsrp1", producer);
        assertFalse(get(portal, "/portlets/").contains("/portlets/wsrp1/"));
        assertFalse(get(portal, "/portlets/wsrp1/greeter").contains("class=\"portlet\""));
        try {
            getContainer(portal).createPortletInstance(
                    new MockHttpServletRequest(), new PortletId("/wsrp1", "greeter", null));
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("WSRP not supported without license", e.getMessage());
        }
        assertFalse(producer.getCalls().toString().contains("register"));
    }

    /**
     * Maps the path to the producer and starts the consumer as the portal's start does.
     */
    private static void startWsrp(WebAppContext portal, String path, WsrpProducer producer) {
        // Order matters here: the mapping is set first, then a ContextRefreshedEvent is published
        // by hand on the portal's web application context.
        getContainer(portal).setWsrpPathMapping(mapping(path, producer.getWsdlUrl()));
        WebApplicationContext context =
                WebApplicationContextUtils.getWebApplicationContext(portal.getServletContext());
        context.publishEvent(new ContextRefreshedEvent(context));
    }

    /**
     * back 0 is the last call and 1 the one before it; a back past the start of the list throws.
     */
    private static String last(WsrpProducer producer, int back) {
        return producer.getCalls().get(producer.getCalls().size() - 1 - back);
    }

    private WebAppContext createPortal(String contextPath) {
        // Every portal copy serves the same webapp directory, resolved against the working
        // directory.
        WebAppContext webapp = new WebAppContext("001_belbelio/src/main/webapp", contextPath);
        // Classes are looked up on the test's class path first, so the container types seen inside
        // the webapp match those the test casts to.
        webapp.setParentLoaderPriority(true);
        // A startup failure of the webapp is thrown from start instead of leaving the context
        // unavailable.
        webapp.setThrowUnavailableOnStartupException(true);
        return webapp;
    }

    private static ProxyPortletContainer getContainer(WebAppContext webapp) {
        return (ProxyPortletContainer) Factory.getPortletContainer(webapp.getServletContext());
    }

    private static Properties mapping(String path, String url) {
        Properties mapping = new Properties();
        mapping.setProperty(path, url);
        return mapping;
    }

    private Server start(WebAppContext... webapps) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        for (WebAppContext webapp : webapps) {
            contexts.addHandler(webapp);
        }
        server.setHandler(contexts);
        _servers.add(server);
        server.start();
        return server;
    }

    private static String getActionUrl(String page) {
        Matcher matcher = ACTION.matcher(page);
        assertTrue(page, matcher.find());
        // The action attribute is HTML-escaped, so &amp; is turned back into & before the URL is
        // requested.
        return matcher.group(1).replace("&amp;", "&");
    }

    /**
     * Fails the test unless the answer is 200, then reads the body as UTF-8.
     */
    private String get(WebAppContext webapp, String path) throws IOException {
        HttpURLConnection connection = open(webapp, path);
        assertEquals(200, respond(connection));
        return IOUtils.toString(connection.getInputStream(), "UTF-8");
    }

    /**
     * setDoOutput turns the request into a POST; no Content-Type is set, so the body relies on the
     * connection's default form type. Returns the status without reading the body.
     */
    private int post(WebAppContext webapp, String path, String body) throws IOException {
        HttpURLConnection connection = open(webapp, path);
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return respond(connection);
    }

    /**
     * Keeps the session cookie like a browser.
     */
    private HttpURLConnection open(WebAppContext webapp, String path) throws IOException {
        // The port comes from the first connector of the webapp's server, so webapps in one server
        // share it.
        int port = ((ServerConnector) webapp.getServer().getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so tests see the 302 and its Location header.
        connection.setInstanceFollowRedirects(false);
        if (_cookie != null) {
            connection.setRequestProperty("Cookie", _cookie);
        }
        return connection;
    }

    private int respond(HttpURLConnection connection) throws IOException {
        // Every request ends here: Location is recorded even when it is null, and _cookie changes
        // only when a Set-Cookie header arrives.
        _location = connection.getHeaderField("Location");
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) {
            _cookie = cookie.substring(0, cookie.indexOf(';'));
        }
        return connection.getResponseCode();
    }

    /**
     * Keeps the Cookie headers of the requests.
     */
    private static class CookieFilter implements Filter {
        /**
         * Filled on server threads and read by the test after its requests are done.
         */
        private final List<String> _cookies = new ArrayList<String>();

        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            // Takes every Cookie header of the request, including repeated ones, before passing
            // the request on.
            _cookies.addAll(Collections.list(((HttpServletRequest) req).getHeaders("Cookie")));
            chain.doFilter(req, res);
        }

        public void destroy() {
        }
    }

    /**
     * Delays each request by a tenth of a second.
     */
    private static class SlowFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            // An interrupt while waiting fails the request with a ServletException.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new ServletException(e);
            }
            chain.doFilter(req, res);
        }

        public void destroy() {
        }
    }
}
