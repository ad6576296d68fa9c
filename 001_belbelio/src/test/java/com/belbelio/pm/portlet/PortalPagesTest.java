/*
 * Checks pages of a running portal over HTTP: the test page that lays out named portlets, JSP tags
 * inside and outside portlets, the dialog stack of the stack portlet, and the reset page. Each
 * test starts a fresh PortalServer in setUp and stops it in tearDown, so render counters begin
 * again at 1. Within a test, the numbers and values asserted later depend on the state that
 * earlier requests of the same test left behind. URLs are taken from the returned markup with the
 * url helper of LocalPortletContainerTest rather than built by hand.
 */
package com.belbelio.pm.portlet;

import static com.belbelio.pm.portlet.LocalPortletContainerTest.COUNTER;
import static com.belbelio.pm.portlet.LocalPortletContainerTest.assertBody;
import static com.belbelio.pm.portlet.LocalPortletContainerTest.url;

import com.belbelio.pm.PortalServer;

import java.util.Collections;

import junit.framework.TestCase;

/**
 * The test page, JSP tags, the dialog framework and the dev reset in the running portal.
 */
public class PortalPagesTest extends TestCase {

    private PortalServer _portal;

    protected void setUp() throws Exception {
        _portal = new PortalServer().start();
    }

    protected void tearDown() throws Exception {
        _portal.stop();
    }

    /**
     * The query form answers with a redirect to a path holding one encoded segment per portlet
     * name, in the order given, with the session id as a path parameter; a malformed segment such
     * as zz answers 500.
     */
    public void testTestPage() throws Exception {
        assertEquals(302, _portal.status("/test?portletName=counter&portletName=jsp"));
        assertTrue(_portal.getLocation().contains("/test/2f636f756e746572/2f6a7370;jsessionid="));
        String page = _portal.get("/test/2f636f756e746572/2f6a7370");
        assertBody("<p>Hello, render 1</p>", page);
        assertTrue(page.contains("jsp of jsp, said null"));
        assertEquals(500, _portal.status("/test/zz"));
    }

    public void testJspTags() throws Exception {
        String page = _portal.get("/page.jsp");
        assertBody("<p>Hello, render 1, nested nested</p>", page);
        assertTrue(page.contains("\nshown\nanonymous\n\nenglish\n"));
        // the JSP of a portlet: defineObjects, namespace, actionURL with param, renderURL with var
        assertTrue(page.matches("(?s).*<p id=\"com_belbelio_portlet_\\d+_\">jsp of jsp, said null</p>.*"));
        // The action URL of the portlet JSP carries its say parameter in the query, so following
        // it with a plain GET sets the value shown in the next render.
        page = _portal.get(url(page, "ActionUrl?say=hi"));
        assertTrue(page.contains("jsp of jsp, said hi"));
        // URLs written by a portlet on a JSP page keep that page's own path as their prefix, not
        // the portlet index path.
        assertTrue(url(page, "/minimized/-/com.belbelio.pm.portlet.request.RenderUrl").startsWith("/page.jsp/0/"));
        // Logging in through the page's action parameters changes only the user lines of the tag
        // output: anonymous becomes empty and admin appears, while the other lines stay.
        page = _portal.get("/page.jsp?com.belbelio.action=login&login=alice&password=wonderland");
        assertTrue(page.contains("\nshown\n\nadmin\nenglish\n"));
        // the portlets go on in the session that login renews
        assertBody("<p>Hello, render", page);
    }

    public void testUrlTagOutsideAPortlet() throws Exception {
        assertTrue(_portal.get("/url.jsp").trim().startsWith("[]"));
    }

    public void testDialogs() throws Exception {
        // DESTROYED is static and shared by every stack portlet, so it is cleared before counting.
        StackPortlet.DESTROYED.clear();
        String page = _portal.get("/portlets/-/stack");
        assertBody("main dialog <a href=", page);
        page = _portal.get(url(page, "ActionUrl"));
        assertBody("sub dialog <a href=", page);
        page = _portal.get(url(page, "ActionUrl"));
        assertBody("main dialog <a href=", page);
        // Popping the sub dialog destroys only that dialog; the main dialog stays and renders
        // again.
        assertEquals("[sub]", StackPortlet.DESTROYED.toString());
        // an instance finds its own templates; a reset destroys its dialogs
        page = _portal.post("/portlets/-/stack", PortletIndexServletTest.TYPE + "=info&instanceName=blue");
        page = _portal.get(url(page, "ActionUrl"));
        assertBody("blue sub dialog <a href=", page);
        _portal.get(url(page, "ResetUrl"));
        // The reset adds one sub and two main entries: the blue instance's pushed sub dialog and
        // the main dialogs of both instances.
        assertEquals("[sub, sub, main, main]", StackPortlet.DESTROYED.toString());
    }

    /**
     * Two sessions each open the stack portlet, so the reset must destroy at least two main
     * dialogs; the greeting set in the first session is dropped, so the counter says Hello again.
     */
    public void testResetInvalidatesSessionsAndMemoryPreferences() throws Exception {
        StackPortlet.DESTROYED.clear();
        _portal.get("/portlets/-/stack");
        String page = _portal.get(COUNTER);
        // Sets the counter's greeting to Hi through the action of its edit mode, so that the reset
        // has a preference to drop.
        assertBody("<p>Hi, render", _portal.post(url(_portal.get(url(page, "/-/edit/")), "ActionUrl"), "greeting=Hi"));
        _portal.newSession();
        _portal.get("/portlets/-/stack");
        assertTrue(_portal.get("/reset").endsWith("DONE\n"));
        assertTrue(Collections.frequency(StackPortlet.DESTROYED, "main") >= 2);
        assertBody("<p>Hello, render", _portal.get(COUNTER));
    }
}
