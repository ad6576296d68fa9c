/*
 * Parses a properties-format string into settings and answers lookups by key. A key missing here
 * is passed to an optional fallback Config, which may itself have a fallback.
 */
package com.belbelio.pm.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class Config {

  protected Properties _properties;
  protected Config _fallback;

  public Config(String definition) {
    _properties = createProperties(definition);
    _fallback = null;
  }

  // the result of this method is not defined, when there are circular
  // references between configs
  public void setFallback(Config config) {
    _fallback = config;
  }

  public String getValue(String name) {
    String value = _properties.getProperty(name);
    // Values are trimmed. The fallback chain is searched in turn, so null comes back only when no
    // config in the chain defines the key.
    return value != null ? value.trim() : getFallbackValue(name);
  }

  public String toString() {
    return new StringBuffer()
        .append("ReportConfig")
        .append("[properties=").append(_properties)
        .append(", fallback=").append(_fallback)
        .append("]")
        .toString();
  }

  private String getFallbackValue(String name) {
    return _fallback == null ? null : _fallback.getValue(name);
  }

  private static Properties createProperties(String definition) {
    try {
      Properties properties = new Properties();
      if (definition != null) {
        // Properties.load reads a byte stream as ISO-8859-1, so this encoding keeps each character
        // intact. A null definition gives empty properties.
        properties.load(new ByteArrayInputStream(definition.getBytes("ISO-8859-1")));
      }
      return properties;
    }
    catch (IOException impossible) {
      throw new RuntimeException("cannot read from string", impossible);
    }
  }
}
