/*
 * Reads the portlet request, response and config that are stored as servlet request attributes
 * under the javax.portlet.* names. It also builds the scripting-variable declarations used by the
 * tag TEI classes.
 */
package com.belbelio.pm.portlet.tag;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.RenderResponse;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.VariableInfo;

public class TagUtil
{
	public static final String ATTRIBUTE_REQUEST = "javax.portlet.request";
	public static final String ATTRIBUTE_RESPONSE = "javax.portlet.response";
	public static final String ATTRIBUTE_CONFIG = "javax.portlet.config";

	public static VariableInfo createVariableInfo( String key, Class<?> type ) {
		// Each variable is declared as new and is visible from the start tag to the end of the
		// page.
		return new VariableInfo( key, type.getName(), true, VariableInfo.AT_BEGIN );
	}

	public static PortletRequest getRenderRequest( PageContext pageContext ) {
		// Each getter returns null when its attribute is absent and throws ClassCastException when
		// the attribute holds another type.
		return (PortletRequest)pageContext.getRequest().getAttribute( ATTRIBUTE_REQUEST );
	}

	public static RenderResponse getRenderResponse( PageContext pageContext ) {
		return (RenderResponse)pageContext.getRequest().getAttribute( ATTRIBUTE_RESPONSE );
	}

	public static PortletConfig getPortletConfig( PageContext pageContext ) {
		return (PortletConfig)pageContext.getRequest().getAttribute( ATTRIBUTE_CONFIG );
	}
}
