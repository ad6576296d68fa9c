/*
 * Extends the standard portlet configuration with init-parameter lookups that take a
 * caller-supplied fallback value.
 */
package com.belbelio.pm.portlet;

public interface PmPortletConfig extends javax.portlet.PortletConfig {


  String getInitParameter(String name, String fallback);

  int getInitParameter(String name, int fallback) throws NumberFormatException;

}
