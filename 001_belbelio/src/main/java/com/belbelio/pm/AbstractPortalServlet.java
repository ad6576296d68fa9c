/*
 * Base for portal servlets that reach shared portal services through the factory with the servlet
 * context on every call. The template engine is fetched as a bean looked up by its class.
 */
package com.belbelio.pm;

import com.belbelio.pm.portlet.PortletContainer;

import javax.servlet.http.HttpServlet;

public abstract class AbstractPortalServlet extends HttpServlet {

  protected DocumentManager getDocumentManager() {
    return Factory.getDocumentManager(getServletContext());
  }

  protected TemplateEngine getTemplateEngine() {
    return (TemplateEngine) Factory.getBean(
        getServletContext(), TemplateEngine.class);
  }

  protected PortletContainer getPortletContainer() {
    return Factory.getPortletContainer(getServletContext());
  }

  protected HostConfig getHostConfig() {
    return Factory.getHostConfig(getServletContext());
  }
}
