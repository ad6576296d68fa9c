/*
 * Checks that toString and create are inverses for CustomWindowState and CustomPortletMode, with
 * the QName's namespace and local part both surviving the string form.
 */
package com.belbelio.pm.portlet;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

/**
 * Custom window states and portlet modes and their string form.
 */
public class CustomWindowStateTest extends TestCase {

    public void testStringRoundTrip() {
        // Only the recovered name is asserted, not the layout of the string itself.
        String string = CustomWindowState.toString(new CustomWindowState("urn:x", "wide"));
        assertEquals(new QName("urn:x", "wide"),
                ((CustomWindowState) CustomWindowState.create(string)).getName());
    }

    public void testPortletModeStringRoundTrip() {
        String string = CustomPortletMode.toString(new CustomPortletMode("urn:x", "print"));
        assertEquals(new QName("urn:x", "print"),
                ((CustomPortletMode) CustomPortletMode.create(string)).getName());
    }
}
