package com.belbelio.libs.web.form;

/**
 * Item which value is resolved using a ressource bundle.
 */
public class ResourceBundleItem implements Item {
  private final String _key;

  public ResourceBundleItem(String key) {
    this._key = key;
  }

  public String getValue() {
    return _key;
  }

  public String getDisplayText() {
    // Null display text makes ItemTool look the key up in its text tool.
    return null;
  }

  @Override
  public String toString() {
    return _key + "=...";
  }
}
