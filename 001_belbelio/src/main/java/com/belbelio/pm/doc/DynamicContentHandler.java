/*
 * ContentHandler that renders a document as a Velocity template from the TemplateEngine. It merges
 * the template with a context built from the request, response, authorization manager, URL and
 * portlet container. The license is checked only for ordinary requests, so error pages still
 * render. Template lookup failures are turned into the portal's exceptions, which callers map to a
 * directory redirect, a 404 or a general failure.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.licensekey.LicenseListener;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSourceTemplateEngine;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.portlet.PortletContainer;
import com.belbelio.pm.user.AuthorizationManager;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;
import com.belbelio.pm.velocity.DirectoryResourcePathException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;
import org.springframework.web.context.ServletContextAware;

public class DynamicContentHandler implements ContentHandler, ServletContextAware {

  private final Log _log = LogFactory.getLog(getClass());

  private ServletContext _context;

  private TemplateEngine _templateEngine;

  private AuthorizationManager _authorizationManager;

  private PortletContainer _portletContainer;

  public void setServletContext(ServletContext servletContext) {
    _context = servletContext;
  }

  public void setAuthorizationManager(AuthorizationManager authorizationManager) {
    _authorizationManager = authorizationManager;
  }

  public void setPortletContainer(PortletContainer portletContainer) {
    _portletContainer = portletContainer;
  }

  public void setTemplateEngine(TemplateEngine templateEngine) {
    _templateEngine = templateEngine;
  }

  public void writeDocument(Document document, String mimeType, HttpServletRequest request,
      HttpResponse response, PortalUrl url) throws PortalException,
      InvalidLicenseException, IOException {
    // Skipped for error renders, where an InvalidLicenseException would replace the error page.
    if (HttpError.extractFrom(request) == null) {
      LicenseListener.validateLicense(_context);
    }

    Path path = url.getInternalPath();
    response.setContentType(mimeType);
    // Tells clients and caches not to store the generated output.
    response.setHeader("Cache-Control", "no-store");
    // The same engine serves every call, so the request document is set only around getTemplate
    // and cleared in the finally block; leaving it set would expose this document to later
    // template loads.
    if (_templateEngine instanceof DocumentSourceTemplateEngine) {
      ((DocumentSourceTemplateEngine) _templateEngine).setRequestDocument(document);
    }
    Template template;
    try {
      template = getTemplate(_templateEngine, path);
    } finally {
      if (_templateEngine instanceof DocumentSourceTemplateEngine) {
        ((DocumentSourceTemplateEngine) _templateEngine).setRequestDocument(null);
      }
    }

    // Headers are set before the writer is obtained, and the writer is closed in the finally block
    // even when merging fails.
    PrintWriter out = response.getWriterInternal();
    try {
      VelocityContext context =
          RequestUtil.createVelocityContext(request, response, _authorizationManager, url,
              _portletContainer);
      template.merge(context, out);
      out.flush();
      _log.debug("[200] ok: " + path);
    } catch (Throwable e) {
      throw new PortalException("cannot process template: " + path, e);
    } finally {
      out.close();
    }
  }

  private Template getTemplate(TemplateEngine te, Path path) throws DocumentNotFoundException,
      PortalException {
    try {
      return te.getTemplate(path.asString());
    } catch (DirectoryResourcePathException e) {
      throw new DirectoryRequestException(e.getMessage(), e.getIndexFile());
    } catch (ResourceNotFoundException e) {
      throw new DocumentNotFoundException(path.asString(), e);
    } catch (VelocityException e) {
      // Remaining Velocity errors, such as template parse errors, become PortalException rather
      // than a not-found.
      throw new PortalException("cannot load template: " + path, e);
    }
  }

}
