/*
 * Portlet URL tag whose URL, made by the render response, targets the portlet's action phase.
 */
package com.belbelio.pm.portlet.tag;

import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;

public class ActionUrlTag
	extends AbstractUrlTag
{
	private static final long serialVersionUID = 650l;

	@Override
	protected PortletURL createPortletUrl( RenderResponse response )
	{
		return response.createActionURL();
	}
}
