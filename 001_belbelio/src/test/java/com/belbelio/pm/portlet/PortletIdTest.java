package com.belbelio.pm.portlet;

import junit.framework.TestCase;

/**
 * Portlet ids and the namespaces made of them.
 */
public class PortletIdTest extends TestCase {

    public void testNamespace() {
        assertEquals("ctx.counter.a", new PortletId("/ctx", "counter", "a").asNamespace());
        // the root context
        assertEquals("counter.a", new PortletId("", "counter", "a").asNamespace());
    }
}
