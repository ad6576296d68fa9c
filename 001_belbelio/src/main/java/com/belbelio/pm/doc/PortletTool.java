package com.belbelio.pm.doc;

/**
 * Velocity tool for including portal portlets.
 */
public interface PortletTool {

  /**
   * Name under which this tool is made available to templates.
   */
  public static final String VELOCITY_KEY = "portlet";


  public void include(String name, String mimeType, String partName, boolean encodeResponse);

}
