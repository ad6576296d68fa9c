package com.belbelio.pm.util;

import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives URL session-id encoding one interface over both servlet and portlet responses. Each
 * getInstance overload wraps its response in a private subclass whose encodeURL passes the URL to
 * that response's own encodeURL.
 */
public abstract class SessionIdEncoder {

  public static SessionIdEncoder getInstance(HttpServletResponse response) {
    return new ServletResponseEncoder(response);
  }

  public static SessionIdEncoder getInstance(PortletResponse response) {
    return new PortletResponseEncoder(response);
  }

  /**
   * The result is whatever the wrapped response's encodeURL returns for this URL.
   */
  public abstract String encodeURL(String url);

  private static class ServletResponseEncoder extends SessionIdEncoder {

    private HttpServletResponse _response;

    private ServletResponseEncoder(HttpServletResponse response) {
      _response = response;
    }

    @Override
    public String encodeURL(String url) {
      return _response.encodeURL(url);
    }
  }

  private static class PortletResponseEncoder extends SessionIdEncoder {

    private PortletResponse _response;

    private PortletResponseEncoder(PortletResponse response) {
      _response = response;
    }

    @Override
    public String encodeURL(String url) {
      return _response.encodeURL(url);
    }
  }
}
