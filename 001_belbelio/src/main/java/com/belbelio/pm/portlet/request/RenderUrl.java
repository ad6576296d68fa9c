/*
 * Render URL that adds nothing to PortletUrl except its class name, which toString writes into the
 * generated URL.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PortletInstance;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RenderUrl extends PortletUrl {

    RenderUrl(
            HostContext hostContext,
            HttpServletRequest request,
            HttpServletResponse response,
            PortletInstance instance) {
        super(hostContext, request, response, instance);
    }
}
