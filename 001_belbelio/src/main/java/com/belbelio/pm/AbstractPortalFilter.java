/*
 * Base for portal filters that fetch the document manager and host config from the factory, using
 * the servlet context, on every call.
 */
package com.belbelio.pm;

import com.belbelio.libs.http.HttpFilter;

public abstract class AbstractPortalFilter extends HttpFilter {

  protected AbstractPortalFilter() {
    // NOP (just instantiate)
  }

  protected DocumentManager getDocumentManager() {
    return Factory.getDocumentManager(getServletContext());
  }

  protected HostConfig getHostConfig() {
    return Factory.getHostConfig(getServletContext());
  }

  protected String getOutputEncoding() {
    return getDocumentManager().getOutputEncoding();
  }
}
