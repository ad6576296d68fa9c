/*
 * Render response that adds creating a reset URL and reading the title.
 */
package com.belbelio.pm.portlet;

import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;

public interface PmRenderResponse extends PmPortletResponse, RenderResponse {

    PortletURL createResetURL();

    String getTitle();

}
