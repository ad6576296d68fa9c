/*
 * JSP tag that prints the namespace of the portlet render response, obtained through TagUtil, into
 * the page output and skips any tag body.
 */
package com.belbelio.pm.portlet.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class NamespaceTag extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      JspWriter out = pageContext.getOut();
      out.print(getNamespace());
      out.flush();
      return SKIP_BODY;
    } catch (IOException e) {
      // doStartTag may only throw JspException, so write failures are wrapped in one.
      throw new JspException(e);
    }
  }

  private String getNamespace() {
    return TagUtil.getRenderResponse(pageContext).getNamespace();
  }

}
