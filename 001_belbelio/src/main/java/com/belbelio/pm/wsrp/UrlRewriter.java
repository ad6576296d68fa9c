/*
 * Rewrites markup for a given portlet and turns redirect URLs into resource URLs.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.PortletId;

import java.io.IOException;

public interface UrlRewriter {
    String rewrite(String markup, PortletId portletId) throws IOException;

    String getResourceUrl(String redirectUrl);
}
