/*
 * Renders a portlet inside a JSP page from a body tag. The tag body is captured as text. On the
 * end tag, a PortletTool includes the portlet at the given path and instance; the tool is built
 * from the page request, a JspResponse wrapping the page writer, and the portlet container from
 * Factory. Text the portlet writes through the writer reaches the page directly. Bytes it writes
 * through the output stream are buffered and copied to the page by flushBuffer afterwards.
 */
package com.belbelio.pm.taglib;

import com.belbelio.pm.Factory;
import com.belbelio.pm.portlet.PortletTool;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Include a portlet by a JSP tag.
 */
public class IncludePortletTag extends BodyTagSupport {
	private static final long serialVersionUID = 650L;
	private String _path;
	private String _instance;
	private String _language;
	private boolean _isBordered;
	private String _body;
	private static final Log _log = LogFactory.getLog(IncludePortletTag.class);

	public void setPath(String path) {
		_path = path;
	}

	public void setInstance(String instance) {
		_instance = instance;
	}

	public void setLanguage(String language) {
		_language = language;
	}

	public void setBorder(boolean isBordered) {
		_isBordered = isBordered;
	}

	@Override
	public int doStartTag() throws JspException {
		// Cleared because the container may reuse a tag instance; when the tag has no body,
		// doAfterBody is not called and null is passed on as the body.
		_body = null;
		return EVAL_BODY_BUFFERED;
	}

	@Override
	public int doAfterBody() throws JspTagException {
		_body = getBodyContent().getString();
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		JspResponse response =
				new JspResponse(
						(HttpServletResponse) pageContext.getResponse(),
						pageContext.getOut());
		PortletTool tool =
				new PortletTool(
						(HttpServletRequest) pageContext.getRequest(),
						response,
						Factory.getPortletContainer(pageContext
								.getServletContext()));
		_log.debug("Body: " + _body);
		tool.internalInclude(_path, _instance, _body, _language, _isBordered);

		try {
			response.flushBuffer();
		} catch (IOException e) {
			_log.debug("flushing failed", e);
			throw new JspTagException("Could not include portlet", e);
		}

		return EVAL_PAGE;
	}

}
