/*
 * A render request type that joins the standard render request with the portal's request type and
 * adds nested content as text.
 */
package com.belbelio.pm.portlet;

import javax.portlet.RenderRequest;

public interface PmRenderRequest extends RenderRequest, PmPortletRequest {

  String getNestedContent();
}
