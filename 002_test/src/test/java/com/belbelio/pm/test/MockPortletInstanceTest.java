/*
 * Checks that a MockPortletInstance built without a wrapped portlet reports its own class name as
 * the portlet name for Locale.ENGLISH.
 */
package com.belbelio.pm.test;

import com.belbelio.pm.portlet.PortletId;

import java.util.Locale;

import junit.framework.TestCase;

/**
 * The portlet instance double, with and without a wrapped portlet.
 */
public class MockPortletInstanceTest extends TestCase {

    public void testPortletNameWithoutPortlet() {
        MockPortletInstance instance = new MockPortletInstance(
                new PortletId("/portal", "mock", null), new MockPmPortletContext());
        assertEquals(MockPortletInstance.class.getName(), instance.getPortletName(Locale.ENGLISH));
    }
}
