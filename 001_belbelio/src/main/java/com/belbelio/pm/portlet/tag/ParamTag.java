/*
 * Adds one name and value parameter to the URL of the nearest enclosing AbstractUrlTag. It acts in
 * doStartTag, while that tag's body runs and before its doEndTag prints or stores the URL.
 */
package com.belbelio.pm.portlet.tag;

import javax.portlet.PortletURL;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ParamTag
	extends TagSupport
{
	private static final long serialVersionUID = 650l;

	private String _name;
	private String _value;

	@Override
	public int doStartTag()
	throws JspException
	{
		PortletURL url = getEnclosingUrlTag().getUrl();
		// Without a name, or without a URL outside a portlet render request, nothing is added.
		if ( url != null && this.getName() != null )
			url.setParameter( _name, this.getValue() );
		return Tag.SKIP_BODY;
	}

	public String getName()
	{
		return _name;
	}

	public void setName( String name )
	{
		_name = name;
	}

	public String getValue()
	{
		// A missing value is sent as an empty string, so a named parameter is still set.
		return _value == null ? "" : _value;
	}

	public void setValue( String value )
	{
		_value = value;
	}

	private AbstractUrlTag getEnclosingUrlTag() throws JspException
	{
		AbstractUrlTag tag = (AbstractUrlTag) findAncestorWithClass( this, AbstractUrlTag.class );
		if ( tag == null )
			throw new JspException( "param tag must be inside url tag" );

		return tag;
	}
}
