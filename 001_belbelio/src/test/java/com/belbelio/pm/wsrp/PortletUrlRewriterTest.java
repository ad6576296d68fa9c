/*
 * Builds a rewriter whose resource path is "/resource" and rewrites markup containing a WSRP
 * resource URL token for one portlet. It checks that the link becomes /resource/<portlet id>/1 and
 * that key "1" gives back the original URL with its %20 and %26 escapes intact.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.PortletId;

import java.net.URLEncoder;

import junit.framework.TestCase;

/**
 * Rewriting the URLs in a producer's markup.
 */
public class PortletUrlRewriterTest extends TestCase {

    public void testResourceUrlWithEscapes() throws Exception {
        PortletUrlRewriter rewriter = new PortletUrlRewriter(null, "/resource", null);
        String url = "http://127.0.0.1/a%20b.css?q=x%26y";
        // In the markup the URL is form-encoded and its parameters are separated by "&amp;", as in
        // HTML.
        String markup = "<link href=\"wsrp_rewrite?wsrp-urlType=resource&amp;wsrp-url="
                + URLEncoder.encode(url, "UTF-8") + "/wsrp_rewrite\"/>";
        PortletId id = new PortletId("/wsrp", "greeter", null);
        assertEquals("<link href=\"/resource/" + id.asString() + "/1\"/>",
                rewriter.rewrite(markup, id));
        assertEquals(url, rewriter.getResourceUrl("1"));
    }
}
