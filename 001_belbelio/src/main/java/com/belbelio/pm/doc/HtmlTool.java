package com.belbelio.pm.doc;

import com.belbelio.libs.util.StringUtils;

/**
 * Tool for Velocity to prepare Strings for inserting in HTML.
 */
public class HtmlTool {

  public static final String VELOCITY_KEY = "html";


  public String escape(String content) {
    return StringUtils.encodeAsHtml(content);
  }

  public String breakLines(String lines) {
    // Only "\n" is replaced, so "\r\n" leaves a "\r". The text is not escaped here.
    return lines.replaceAll("\n", "<br/>");
  }

  public String shorten(String content, int maxLength) {
    return StringUtils.getStringShortenedInTheMiddle(content, maxLength);
  }

}
