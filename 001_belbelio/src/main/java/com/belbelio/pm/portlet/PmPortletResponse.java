/*
 * Portlet response that also exposes the underlying HTTP servlet response.
 */
package com.belbelio.pm.portlet;

import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletResponse;

public interface PmPortletResponse extends PortletResponse {

    HttpServletResponse getServletResponse();

}
