package com.belbelio.libs.web.form;

public class TextItem implements Item {

  String _value;

  String _displayText;

  /**
   * @calls {@link #TextItem(java.lang.String, java.lang.String)} with the same
   *        value twice.
   * @param value
   *          needed as a parameter in a 'checked' HTML tag
   */
  public TextItem(String value) {
    // The value doubles as the display text, so ItemTool shows it as is instead of looking it up.
    this(value, value);
  }

  /**
   * @param value
   *          needed as a parameter in a 'checked' HTML tag
   * @param displayText
   *          to be shown to the user
   */
  public TextItem(String value, String displayText) {
    _value = value;
    _displayText = displayText;
  }

  public String getValue() {
    return _value;
  }

  public String getDisplayText() {
    return _displayText;
  }

  @Override
  public String toString() {
    return "TextItem[value=" + _value + ", displayText="
        + _displayText + "]";
  }
}
