/*
 * Pairs a language with a text as a mutable bean, and both stay null until set.
 */
package com.belbelio.pm.portlet.config;

public class TextItem {
  private String _language;
  private String _text;

  public String getLanguage() {
    return _language;
  }

  public void setLanguage(String language) {
    _language = language;
  }

  public String getText() {
    return _text;
  }

  public void setText(String text) {
    _text = text;
  }

  /**
   * A null field prints as the word null.
   */
  public String toString() {
    return "Text[" + _language + ", " + _text + "]";
  }
}
