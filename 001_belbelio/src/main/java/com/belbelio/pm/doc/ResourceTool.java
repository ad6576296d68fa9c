/*
 * Builds application URLs by prefixing a path with the context path of a servlet or portlet
 * request.
 */
package com.belbelio.pm.doc;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Tool to access application resources.
 */
public class ResourceTool {

  public static final String VELOCITY_KEY = "resource";

  private String _contextPath;

  public ResourceTool(HttpServletRequest request) {
    _contextPath = request.getContextPath();
  }

  public ResourceTool(PortletRequest request) {
    _contextPath = request.getContextPath();
  }

  public String getUrl(String path) {
    // No separator is added: "/app" and "/img/a.png" give "/app/img/a.png".
    return _contextPath + path;
  }

}
