/*
 * Servlet filter that resolves each non-portlet request to a document before the rest of the chain
 * runs. A found document is stored in a request attribute, which ContentServlet reads instead of
 * loading the document again, and the attribute is removed once the chain returns. A directory
 * request redirects to its index file, or gets a 404 if there is no index. A missing document gets
 * an error page if the request already carries an HttpError. Otherwise it is redirected to its
 * parent or gets a 404, depending on the redirectMimeTypes init parameter.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.MimeTypePattern;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.AbstractPortalFilter;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentManager;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentFilter extends AbstractPortalFilter {

  public static final String INIT_PARAMETER_MIME_TYPES = "redirectMimeTypes";

  /**
   * Built by init or the setter and null until then; isIndependentResource iterates it on every
   * not-found request.
   */
  private Set<MimeTypePattern> _mimeTypesToRedirect;

  public void setMimeTypesToRedirect(List<String> mimeTypesToRedirect) {
    _mimeTypesToRedirect = new HashSet<MimeTypePattern>();
    for (String mimeType : mimeTypesToRedirect) {
      _mimeTypesToRedirect.add(new MimeTypePattern(mimeType));
    }
  }

  @Override public void init(FilterConfig config) throws ServletException {
    super.init(config);
    setMimeTypesToRedirect(getValuesFromCommaSeparatedList(config.getInitParameter(
        INIT_PARAMETER_MIME_TYPES)));
  }

  protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res,
      FilterChain chain) throws IOException, ServletException {
    PortalUrl url = new PortalUrl(getHostConfig(), req);
    // do not handle requests for portlet documents
    if (new RequestUrl(url).isPortletUrl()) {
      chain.doFilter(req, res);
      return;
    }
    // Makes sure an HTTP session exists, creating one if needed, before the document lookup.
    req.getSession(true);
    DocumentManager manager = getDocumentManager();

    Path path = url.getInternalPath();
    try {
      _log.debug("Path: " + path.asString());
      req.setAttribute(Document.REQUEST_ATTRIBUTE, manager.getDocument(path));
      chain.doFilter(req, res); // is a document
    } catch (DirectoryRequestException e) {
      handleDirectoryRequest(res, manager, url, e.getIndexFile());
    } catch (DocumentNotFoundException ee) {
      HttpError error = HttpError.extractFrom(req);
      if (error != null) {
        handleMissingError(res, error, manager.getOutputEncoding());
      } else {
        handleDocumentNotFound(res, manager, url, path);
      }
    } finally {
      // Runs after the chain and after any redirect or error, so the stored document is visible
      // only to code running inside this request's chain.
      req.removeAttribute(Document.REQUEST_ATTRIBUTE);
    }
  }

  private void handleMissingError(HttpServletResponse res, HttpError error, String encoding)
      throws IOException {
    _log.error(error.getErrorMessage(), error.getThrowable());
    res.setContentType("text/html; charset=" + encoding);
    error.writeHtml(res.getWriter());
  }

  protected void handleDocumentNotFound(HttpServletResponse res, DocumentManager manager,
      PortalUrl url, Path path) throws IOException {
    // Redirects only when all three hold: the path is non-empty, it has an extension, and its MIME
    // type matches a redirect pattern. For example, a missing page whose type is listed gets a 302
    // to the parent of its document path, while an extensionless path gets a 404.
    if (path.getLength() > 0 && path.getExtension() != null && !isIndependentResource(
        path.getName())) {
      path = url.getDocumentPath().getParent();
      _log.info("[404->302] redirect to parent: " + path.asString());
      res.sendRedirect(new PortalUrl(url, path).asString());
    } else {
      _log.warn("[404] not found: " + path.asString());
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  protected void handleDirectoryRequest(HttpServletResponse res, DocumentManager manager,
      PortalUrl url, String indexFile) throws IOException {
    _log.debug("Directory index file: " + indexFile);
    Path externalPath = url.getDocumentPath().addElement(indexFile);
    try {
      // Only probes that the index document exists; the result is discarded, and only the
      // not-found case changes the outcome.
      manager.getDocument(url.getInternalPath().addElement(indexFile));
      _log.info("[302] redirect to index: " + externalPath.asString());
      res.sendRedirect(new PortalUrl(url, externalPath).asString());
    } catch (DocumentNotFoundException ee) {
      _log.warn("[404] no index: " + externalPath.asString());
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  private boolean isIndependentResource(String name) {
    String requestedMimeType = RequestUtil.getMimeType(getServletContext(), name);
    for (Iterator<MimeTypePattern> i = _mimeTypesToRedirect.iterator(); i.hasNext(); ) {
      try {
        // A single match makes the name eligible for the parent redirect; a pattern that throws
        // IllegalArgumentException for this type is treated as a non-match.
        if (i.next().matches(requestedMimeType)) {
          return false;
        }
      } catch (IllegalArgumentException e) {
        // ignore
      }
    }
    return true;
  }

}
