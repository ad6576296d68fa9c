/*
 * Exposes the render request, render response and portlet config, read from servlet request
 * attributes, as page-scope JSP variables named renderRequest, renderResponse and portletConfig.
 * The TEI declares the same three names with their types so pages can use them as scripting
 * variables. Any body of the tag is skipped.
 */
package com.belbelio.pm.portlet.tag;

import javax.portlet.PortletConfig;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.VariableInfo;

public class DefineObjectsTag
extends TagSupport
{
	public static class TEI
	extends TagExtraInfo
	{
		@Override
		public VariableInfo[] getVariableInfo( TagData tagData )
		{
			return new VariableInfo[] {
				TagUtil.createVariableInfo( KEY_REQUEST, RenderRequest.class ),
				TagUtil.createVariableInfo( KEY_RESPONSE, RenderResponse.class ),
				TagUtil.createVariableInfo( KEY_CONFIG, PortletConfig.class )
			};
		}
	}



	private static final long serialVersionUID = 650l;

	private static final String KEY_REQUEST = "renderRequest";
	private static final String KEY_RESPONSE = "renderResponse";
	private static final String KEY_CONFIG = "portletConfig";

	@Override
	public int doStartTag() throws JspException
	{
		define( KEY_REQUEST, TagUtil.getRenderRequest( this.pageContext ) );
		define( KEY_RESPONSE, TagUtil.getRenderResponse( this.pageContext ) );
		define( KEY_CONFIG, TagUtil.getPortletConfig( this.pageContext ) );
		return Tag.SKIP_BODY;
	}

	private void define( String key, Object value )
	{
		// A name already bound in page scope is kept, so a value the page set itself is not
		// replaced.
		if ( this.pageContext.getAttribute( key ) == null )
			this.pageContext.setAttribute( key, value, PageContext.PAGE_SCOPE );
	}
	
}
