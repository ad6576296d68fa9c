package com.belbelio.pm.taglib;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Displays body only if a condition is true.
 */
public class ShowIfTag extends TagSupport {

  /**
   * With no value attribute the body stays hidden.
   */
  private boolean _value = false;

  public void setValue(boolean value) {
    _value = value;
  }

  @Override
  public int doStartTag() {
    // EVAL_BODY_INCLUDE writes the body straight to the page without buffering.
    return _value ? EVAL_BODY_INCLUDE : SKIP_BODY;
  }

}
