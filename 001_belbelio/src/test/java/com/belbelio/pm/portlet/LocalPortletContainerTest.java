package com.belbelio.pm.portlet;

import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalServer;

import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * The local portlet container in the running portal, driven through the portlet index page and
 * the URLs its portlets write.
 */
public class LocalPortletContainerTest extends TestCase {

    static final String COUNTER = "/portlets/-/counter";

    private PortalServer _portal;

    protected void setUp() throws Exception {
        _portal = new PortalServer().start();
    }

    protected void tearDown() throws Exception {
        _portal.stop();
    }

    /** The first URL in the page whose path ends with the given text. */
    static String url(String page, String end) {
        Matcher m = Pattern.compile("\"(/[^\"]*" + Pattern.quote(end) + "[^\"]*)\"").matcher(page);
        assertTrue(end + " in " + page, m.find());
        return m.group(1);
    }

    static String body(String page) {
        Matcher m = Pattern.compile("<div class=\"portlet-body\">(.*?)</div>", Pattern.DOTALL).matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    static void assertBody(String start, String page) {
        String body = body(page);
        assertTrue(body, body.startsWith(start));
    }

    public void testRenderInBoxPlainAndDebug() throws Exception {
        String page = _portal.get(COUNTER);
        assertTrue(page, page.contains("<div class=\"portlet-title\">Counter <a href=\""));
        assertTrue(page.contains("/-/edit/com.belbelio.pm.portlet.request.RenderUrl\">edit.gif</a></div>"));
        assertBody("<p>Hello, render 1</p>", page);
        assertTrue(page.contains("<tr><th>Class</th><td>com.belbelio.pm.portlet.CounterPortlet</td></tr>"));
        // expiration-cache 60: the markup is kept
        assertBody("<p>Hello, render 1</p>", _portal.get(COUNTER));
        // plain, from a JSP document
        String jsp = _portal.get("/page.jsp");
        assertTrue(jsp.contains("\">jsp of jsp, said null</p>"));
        assertEquals(1, jsp.split("<div class=\"portlet\">").length - 1);
    }

    public void testFailingPortletShowsItsError() throws Exception {
        String page = _portal.get("/portlets/-/broken");
        assertEquals("", body(page));
        assertTrue(page.contains("<pre class=\"error\">javax.portlet.PortletException: failing as configured"));
        assertTrue(page.endsWith("</html>\n"));
        // a cached portlet that writes nothing is no error
        page = _portal.get("/portlets/-/silent");
        assertEquals("", body(page));
        assertFalse(page, page.contains("error"));
    }

    public void testPortletUrls() throws Exception {
        String page = _portal.get(COUNTER);
        // an action runs processAction, which sets a render parameter, and drops the cached markup
        page = _portal.post(url(page, "ActionUrl"), "say=hi");
        assertBody("<p>Hello, render 2, said hi</p>", page);
        // a render URL changes the mode
        page = _portal.get(url(page, "/-/edit/com.belbelio.pm.portlet.request.RenderUrl"));
        assertBody("<form", page);
        String view = url(page, "/-/view/com.belbelio.pm.portlet.request.RenderUrl");
        // a mode the portlet does not support is refused, the mode stays
        page = _portal.get(view.replace("/-/view/", "/-/help/"));
        assertTrue(page.contains("<tr><th>Portlet mode</th><td>edit</td></tr>"));
        // a reset URL brings back view mode without render parameters
        page = _portal.get(url(page, "ResetUrl"));
        assertBody("<p>Hello, render 3</p>", page);
        // window state
        page = _portal.get("/portlets/-/jsp");
        page = _portal.get(url(page, "/minimized/-/com.belbelio.pm.portlet.request.RenderUrl"));
        assertEquals("", body(page));
        assertTrue(page.contains("<tr><th>Window state</th><td>minimized</td></tr>"));
    }

    public void testBrokenPortletXmlAnswers503() throws Exception {
        _portal.stop();
        _portal = new PortalServer();
        File xml = new File(_portal.getDirectory(), "WEB-INF/portlet.xml");
        FileWriter out = new FileWriter(xml);
        out.write("<portlet-app><portlet><unknown/></portlet></portlet-app>");
        out.close();
        _portal.start();
        assertNotNull(Factory.getPortletContainer(_portal.getServletContext()).getInitException());
        assertEquals(503, _portal.status(
                "/x/0/00000003740000740007636f756e74657270/-/-/com.belbelio.pm.portlet.request.RenderUrl"));
    }

    public void testInstancesPerSessionLimitedAndExpiring() throws Exception {
        LocalPortletContainer container =
                (LocalPortletContainer) Factory.getPortletContainer(_portal.getServletContext());
        container.setMaxPortletsPerSession(2);
        container.setMaxIdleSecondsOfPortlets(1);
        editInstance("a");
        editInstance("b");
        assertBody("<form", instance("a"));
        // a third instance pushes out the least recently used one
        editInstance("c");
        assertBody("<p>Hello", instance("b"));
        // an idle instance expires
        editInstance("d");
        Thread.sleep(1500);
        assertBody("<p>Hello", instance("d"));
    }

    private String instance(String name) throws Exception {
        return _portal.post(COUNTER, PortletIndexServletTest.TYPE + "=info&instanceName=" + name);
    }

    private void editInstance(String name) throws Exception {
        String edit = url(instance(name), "/-/edit/com.belbelio.pm.portlet.request.RenderUrl");
        assertBody("<form", _portal.get(edit));
    }
}
