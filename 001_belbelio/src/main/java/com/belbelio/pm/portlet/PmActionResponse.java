/*
 * Action response that is also a PmPortletResponse.
 */
package com.belbelio.pm.portlet;

import javax.portlet.ActionResponse;

public interface PmActionResponse extends ActionResponse, PmPortletResponse {
}
