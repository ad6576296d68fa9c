/*
 * An action-request URL. It adds no behaviour to PortletUrl beyond its type, which marks the URL
 * as targeting an action rather than a render.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PortletInstance;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionUrl extends PortletUrl {

    public ActionUrl(
            HostContext hostContext,
            HttpServletRequest request,
            HttpServletResponse response,
            PortletInstance portletInstance) {
        super(hostContext, request, response, portletInstance);
    }
}
