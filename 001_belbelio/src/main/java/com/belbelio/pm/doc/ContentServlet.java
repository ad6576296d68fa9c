package com.belbelio.pm.doc;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.MimeTypePattern;
import com.belbelio.pm.AbstractPortalServlet;
import com.belbelio.pm.Document;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ContentServlet extends AbstractPortalServlet {

  private static final long serialVersionUID = -3722603123428501390L;

  protected final Log _log = LogFactory.getLog(getClass());

  private Map<String, ? extends ContentHandler> _handlerByType = Collections.singletonMap("*/*",
      new StaticContentHandler());

  public void setHandlerMap(Map<String, ? extends ContentHandler> handlerMap) {
    _handlerByType = handlerMap;
  }

  @Override public void init() throws ServletException {
    String handlerMap = getInitParameter("handlerMap");
    if (handlerMap != null) {
      Object bean = WebApplicationContextUtils
          .getRequiredWebApplicationContext(getServletContext())
          .getBean(handlerMap);
      if (bean instanceof Map<?, ?>) {
        @SuppressWarnings("unchecked")
        Map<String, ? extends ContentHandler> handlers = (Map<String, ? extends ContentHandler>) bean;
        setHandlerMap(handlers);
      } else {
        _log.error("Invalid handler map: " + bean);
      }
    } else {
      _log.error("Missing init parameter handlerMap");
    }
    if (!_handlerByType.keySet().contains("*/*")) {
      _log.error("No default handler configured: add */* to avoid errors");
    }
  }

  @Override protected final void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleRequest(req, res);
  }

  @Override protected final void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleRequest(req, res);
  }

  protected void writeDocument(HttpServletRequest request, HttpResponse response, PortalUrl url)
      throws PortalException, IOException, InvalidLicenseException {
    Document document = (Document) request.getAttribute(Document.REQUEST_ATTRIBUTE);
    if (document == null) {
      // Fallback for when the filter did not store a document; this lookup can throw
      // DocumentNotFoundException.
      document = getDocumentManager().getDocument(url.getInternalPath());
    }
    // The type is derived from the last path element's name through the servlet context, not from
    // the document's content.
    String mimeType = RequestUtil.getMimeType(getServletContext(), url.getInternalPath().getName());
    ContentHandler handler = getContentHandler(mimeType);
    if (handler == null) {
      response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
          "No content handler for " + mimeType);
    } else {
      handler.writeDocument(document, mimeType, request, response, url);
    }
  }

  /**
   * Returns the {@link ContentHandler} for the given {@code mimeType}.
   * <p>
   * If the mime type is present in the handler map, the attached handler is returned. Otherwise
   * the returned handler is retrieved from the first pattern that {@link
   * MimeTypePattern#matches(String)} the given {@code mimeType}.
   * <p>
   * If no handler can be found, {@code null} is returned.

   * @return the handler or {@code null}
   */
  private ContentHandler getContentHandler(String mimeType) {
    ContentHandler handler = _handlerByType.get(mimeType);
    if (handler == null) {
      for (Map.Entry<String, ? extends ContentHandler> entry : _handlerByType.entrySet()) {
        if (new MimeTypePattern(entry.getKey()).matches(mimeType)) {
          return entry.getValue();
        }
      }
    }
    return handler;
  }

  private void handleRequest(HttpServletRequest req, HttpServletResponse res) throws IOException,
      ServletException {
    PortalUrl url = new PortalUrl(getHostConfig(), req);
    HttpError error = HttpError.extractFrom(req);
    // The wrapper gets the manager's output encoding and the error, which is null for ordinary
    // requests.
    HttpResponse response =
        new HttpResponse(res, getDocumentManager().getOutputEncoding(), error);
    if (error != null) {
      handleErrorRequest(error, req, response, url);
    } else {
      handleDocumentRequest(req, response, url);
    }
  }

  private void handleDocumentRequest(HttpServletRequest req, HttpResponse response, PortalUrl url)
      throws IOException, ServletException {
    try {
      writeDocument(req, response, url);
    } catch (InvalidLicenseException e) {
      _log.error("[403] forbidden due to missing or invalid license: " + url.asString(), e);
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Missing or invalid license");
    } catch (DocumentNotFoundException e) {
      // The stack trace is logged only at debug level; otherwise just the URL is logged at info
      // level.
      if (_log.isDebugEnabled()) {
        _log.debug("[404] not found: " + url.asString(), e);
      } else {
        _log.info("[404] not found: " + url.asString());
      }
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } catch (ServletException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Throwable e) {
      throw new PortalException(e);
    }
  }

  private void handleErrorRequest(HttpError error, HttpServletRequest req, HttpResponse res,
      PortalUrl url) throws ServletException, IOException {
    if (error.getThrowable() != null) {
      _log.error(error.toString(), error.getThrowable());
    } else {
      _log.error(error.toString());
    }
    try {
      // Renders the current URL as the error page through the normal handler choice, without the
      // 403 and 404 mapping of handleDocumentRequest.
      writeDocument(req, res, url);
    } catch (ServletException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Throwable e) {
      _log.error("cannot render error page", e);
      // Any other failure, including a missing error page, leaves the servlet as
      // DocumentNotFoundException with the original cause attached.
      throw new DocumentNotFoundException(url.getInternalPath().asString(), e);
    }
  }

}
