package com.belbelio.pm.portlet;

import com.belbelio.pm.PortalServer;

import junit.framework.TestCase;

/**
 * The portlet index page of the running portal.
 */
public class PortletIndexServletTest extends TestCase {

    static final String TYPE = "com.belbelio.pm.portlet.PortletIndexServlet.type";

    private PortalServer _portal;

    protected void setUp() throws Exception {
        _portal = new PortalServer().start();
    }

    protected void tearDown() throws Exception {
        _portal.stop();
    }

    public void testListRenderWithInstanceAndNestedContentAndEditPreferences() throws Exception {
        String page = _portal.get("/portlets/");
        assertTrue(page.contains("<li><a href=\"/portlets/-/counter\">counter</a></li>"));
        assertTrue(page.contains("<li><a href=\"/portlets/-/stack\">stack</a></li>"));
        assertFalse(page.contains("portlet-body"));

        page = _portal.post("/portlets/-/counter", TYPE + "=info&instanceName=one&nestedContent=inner");
        assertTrue(page.contains("<input name=\"instanceName\" value=\"one\"/>"));
        assertTrue(page, page.contains("<p>Hello, render 1, nested inner</p>"));
        assertTrue(page.contains("/0/00000003740000740007636f756e746572740003"));

        // preferences of the selected instance: a writable one is stored, a read-only one refused
        page = _portal.post("/portlets/-/counter", TYPE + "=preferences&greeting=Hi");
        assertTrue(page.contains("<input name=\"greeting\" value=\"Hi\"/>"));
        page = _portal.post("/portlets/-/counter", TYPE + "=preferences&owner=me");
        assertTrue(page.contains("<input name=\"owner\" value=\"admin\" disabled=\"disabled\"/>"));
        // an unknown portlet renders nothing
        page = _portal.get("/portlets/-/nosuch");
        assertTrue(page.contains("<h2>/-/nosuch</h2>"));
        assertFalse(page.contains("portlet-body"));
        // a new session's redirects carry the session id as a path parameter
        page = _portal.get("/portlets/-/counter;jsessionid=x");
        assertTrue(page.contains("<h2>/-/counter</h2>"));
        assertTrue(page.contains("portlet-body"));
    }
}
