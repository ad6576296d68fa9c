/*
 * Builds a portlet URL for a portlet instance that starts with an empty parameter map, so the URL
 * carries no parameters unless some are set later.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PortletInstance;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ResetUrl extends PortletUrl {
	ResetUrl(HostContext hostContext, HttpServletRequest request, HttpServletResponse response,
			PortletInstance portletInstance) {
		super(hostContext, request, response, portletInstance);
		setParameters(Collections.<String, String[]>emptyMap());
	}
}
