/*
 * JSP tag base that builds a portlet URL during a render request and either prints it or stores
 * its string in a page-scope variable. doStartTag asks the subclass for the URL, applies any mode,
 * window state and secure attributes, and then evaluates the body, where nested ParamTag instances
 * add parameters through getUrl. doEndTag emits the result, so the URL is only available between
 * the two calls.
 */
package com.belbelio.pm.portlet.tag;

import com.belbelio.pm.portlet.PmPortletContext;

import java.io.IOException;

import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.VariableInfo;

public abstract class AbstractUrlTag
extends TagSupport
{
	/**
	 * Declares a String scripting variable named by the var attribute, and no variable when var is
	 * absent.
	 */
	public static class TEI
	extends TagExtraInfo
	{
		@Override
		public VariableInfo[] getVariableInfo( TagData data )
		{
			String var = data.getAttributeString( "var" );
			return var == null
				? null
				: new VariableInfo[]{ TagUtil.createVariableInfo( var, String.class ) };
		}
	}



	private String _portletMode;
	private String _windowState;
	private String _secure;
	
	private PortletURL _url;
	private String _var;
	
	protected abstract PortletURL createPortletUrl( RenderResponse response );

	@Override
	public int doStartTag()
	throws JspException
	{
		// The handler may be reused, so a variable and URL left from an earlier use are cleared
		// before anything else.
		if ( _var != null )
			this.pageContext.removeAttribute( _var, PageContext.PAGE_SCOPE );
		this.setUrl( null );
		try
		{
			RenderResponse response = TagUtil.getRenderResponse( this.pageContext );
			// Without a render response in the request attributes no URL is made, but the body
			// still runs.
			if( response != null )
			{
				PortletURL url = createPortletUrl( response );
				// Each attribute is applied only when it is set; otherwise the URL keeps its own
				// default.
				if ( this.getPortletMode() != null )
					url.setPortletMode( getPortletModeInstance() );
				if ( this.getWindowState() != null )
					url.setWindowState( getWindowStateInstance() );
				if ( this.getSecure() != null )
					url.setSecure( getSecureBoolean() );				
				this.setUrl( url );
			}
			return Tag.EVAL_BODY_INCLUDE;
		}
		catch ( PortletException e )
		{
			throw new JspException( e );
		}
	}

	@Override
	public int doEndTag()
	throws JspException
	{
		// Without a URL, outside a portlet render request, nothing is printed or stored.
		if ( _url == null )
			return Tag.EVAL_PAGE;
		if ( _var == null )
		{
			try
			{
				JspWriter writer = this.pageContext.getOut();
				writer.print( _url );
				writer.flush();
			}
			catch ( IOException e )
			{
				throw new JspException( e );
			}
		}
		else
		{
			// Only the string form is stored, so later changes to the URL object do not show in
			// the variable.
			this.pageContext.setAttribute( _var, _url.toString(), PageContext.PAGE_SCOPE );
		}
		return Tag.EVAL_PAGE;
	}

	public String getPortletMode()
	{
		return _portletMode;
	}

	public void setPortletMode( String portletMode )
	{
		_portletMode = portletMode;
	}

	public String getWindowState()
	{
		return _windowState;
	}

	public void setWindowState( String windowState )
	{
		_windowState = windowState;
	}


	public String getSecure()
	{
		return _secure;
	}

	public void setSecure( String secure )
	{
		_secure = secure;
	}

	public PortletURL getUrl()
	{
		return _url;
	}

	protected void setUrl( PortletURL url )
	{
		_url = url;
	}


	public String getVar()
	{
		return _var;
	}

	public void setVar( String var )
	{
		_var = var;
	}
	
	/**
	 * The portlet context must be a PmPortletContext, or the cast throws ClassCastException; the
	 * portal context resolves the mode name.
	 */
	private PortletMode getPortletModeInstance() throws PortletModeException {
		PortletContext context =
			TagUtil.getPortletConfig(pageContext).getPortletContext();
		PmPortletContext pmContext = (PmPortletContext) context;
		return pmContext.getPortalContext().getPortletMode( getPortletMode() );
	}
	
	private WindowState getWindowStateInstance() throws WindowStateException {
		PortletContext context =
			TagUtil.getPortletConfig( this.pageContext ).getPortletContext();
		PmPortletContext pmContext = (PmPortletContext) context;
		return pmContext.getPortalContext().getWindowState( getWindowState() );
	}
	
	private boolean getSecureBoolean()
	{
		// Only "true", in any letter case, gives true; any other value, such as "yes", gives
		// false.
		return Boolean.parseBoolean( this.getSecure() );
	}
	
}
