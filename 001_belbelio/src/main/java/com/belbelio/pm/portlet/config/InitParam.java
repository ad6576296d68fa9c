/*
 * Holds one named parameter as a mutable bean with a name, a string value and a raw set of
 * descriptions, each null until its setter runs.
 */
package com.belbelio.pm.portlet.config;

import com.belbelio.libs.util.Util;

import java.util.Set;

public class InitParam {
  private String _name;
  private String _value;
  private Set _descriptions;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    _value = value;
  }

  public Set getDescriptions() {
    return _descriptions;
  }

  public void setDescriptions(Set descriptions) {
    _descriptions = descriptions;
  }

  /**
   * Descriptions are left out of this string, and null fields print as null.
   */
  public String toString() {
    return Util.getClassName(getClass()) + "[" + _name + ", " + _value + "]";
  }
}
