/*
 * Chains three Config objects, page to site to defaults, and checks that a key missing from one is
 * looked up in its fallback. Page has no text, site overrides title and blanks footer, and
 * defaults supply language.
 */
package com.belbelio.pm.util;

import junit.framework.TestCase;

public class ConfigTest extends TestCase {

    public void testFallbackChain() {
        Config defaults = new Config("title = Portal\nlanguage=de\nfooter=(c) Portal\n");
        Config site = new Config("title = Shop  \nfooter=\n");
        site.setFallback(defaults);
        Config page = new Config(null);
        page.setFallback(site);

        // "title = Shop  " gives "Shop", so spaces around keys and values are trimmed.
        assertEquals("Shop", page.getValue("title"));
        assertEquals("de", page.getValue("language"));
        // an empty value is a value: the fallback is not asked
        assertEquals("", page.getValue("footer"));
        assertNull(page.getValue("missing"));
    }
}
