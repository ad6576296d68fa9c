/*
 * A form error identified by its message key. Equality and hash code use only the key, so a set of
 * these exceptions keeps one entry per distinct key.
 */
package com.belbelio.libs.web.form;

/**
 * Something went wrong on the form.
 */
public class FormException extends Exception {

  private static final long serialVersionUID = -818586605570438514L;

  private final String _key;

  public FormException(String key) {
    super("form error: " + key);
    _key = key;
  }

  public String getKey() {
    return _key;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FormException) {
      return getKey().equals(((FormException) obj).getKey());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getKey().hashCode();
  }
}
