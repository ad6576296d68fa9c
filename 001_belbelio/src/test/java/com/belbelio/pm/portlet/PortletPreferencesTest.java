/*
 * Drives the counter portlet's preferences through edit mode in a running portal and checks them
 * both in the markup and in the container's preferences storage. A greeting set by an action is
 * stored, while an empty greeting and a read-only owner are refused.
 */
package com.belbelio.pm.portlet;

import static com.belbelio.pm.portlet.LocalPortletContainerTest.COUNTER;
import static com.belbelio.pm.portlet.LocalPortletContainerTest.assertBody;
import static com.belbelio.pm.portlet.LocalPortletContainerTest.url;

import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalServer;
import com.belbelio.pm.portlet.prefs.PreferencesId;

import java.util.Map;

import junit.framework.TestCase;

/**
 * Portlet preferences through the container: a portlet edits them in an action.
 */
public class PortletPreferencesTest extends TestCase {

    private PortalServer _portal;

    protected void setUp() throws Exception {
        _portal = new PortalServer().start();
    }

    protected void tearDown() throws Exception {
        _portal.stop();
    }

    public void testDefaultsReadOnlyValidatorAndStorage() throws Exception {
        String page = _portal.get(COUNTER);
        assertTrue(page.contains("<input name=\"owner\" value=\"admin\" disabled=\"disabled\"/>"));
        String edit = url(page, "/-/edit/com.belbelio.pm.portlet.request.RenderUrl");
        String action = url(_portal.get(edit), "ActionUrl");

        assertBody("<p>Hi, render 2</p>", _portal.post(action, "greeting=Hi"));
        // Loads the stored preferences of the counter with no instance name; only the greeting was
        // written, so the map has one entry and the owner default is not among them.
        Map<String, String[]> stored = ((LocalPortletContainer) Factory.getPortletContainer(
                _portal.getServletContext())).getPreferencesStorage().load(
                new PreferencesId(new PortletId("", "counter", null), ""));
        assertEquals("Hi", stored.get("greeting")[0]);
        assertEquals(1, stored.size());

        // the validator refuses an empty greeting, a read-only preference cannot be set
        _portal.get(edit);
        // Neither post changes the greeting: the validator refuses the empty value, and owner is
        // read-only, so the markup still shows it disabled.
        _portal.post(action, "greeting=");
        page = _portal.post(action, "owner=me");
        page = _portal.get(url(page, "/-/view/com.belbelio.pm.portlet.request.RenderUrl"));
        assertBody("<p>Hi, render 3</p>", page);
        assertTrue(page.contains("<input name=\"owner\" value=\"admin\" disabled=\"disabled\"/>"));
        // stored was loaded before the refused posts and is not reloaded here.
        assertEquals("Hi", stored.get("greeting")[0]);
    }
}
