/*
 * Writes a document to the response, or answers 304 when the request's If-Modified-Since time is
 * not older than the document's. Both times are cut to whole seconds, since HTTP dates carry no
 * milliseconds, and values of zero or below become -1, meaning absent. A request carrying an
 * HttpError always gets the full body. After copying, both the document stream and the response
 * stream are closed.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.util.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content handler for static content, answering with 304 if the document
 * has not been modified since the time given in the If-Modified-Since header.
 */
public class StaticContentHandler implements ContentHandler {

  public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
  public static final String HEADER_LAST_MODIFIED = "Last-Modified";


  private final Log _log = LogFactory.getLog(getClass());


  @Override
  public void writeDocument(Document document, final String mimeType,
        HttpServletRequest request, HttpResponse response, final PortalUrl url)
      throws IOException {
    final Path path = url.getInternalPath();
    long lastDelivered = getLastDelivered(request);
    // For example, 1700000000999 becomes 1700000000000, which equals a header echoing an earlier
    // Last-Modified.
    long lastModified = roundToSeconds(document.getLastModified());
    if (isValid(lastDelivered) && lastModified <= lastDelivered &&
        HttpError.extractFrom(request) == null) {
      // document not modified; if an HttpError is attached to the request,
      // the document is delivered anyway
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      _log.debug("[" + HttpServletResponse.SC_NOT_MODIFIED + "] not modified: " + path);
    }
    else {
      // Skipped when the document time is -1, so no bogus date is sent.
      setLastModified(response, lastModified);
      response.setContentType(mimeType);
      copy(document, response.getOutputStreamInternal());
      _log.debug("[" + HttpServletResponse.SC_OK + "] ok: " + path);
    }
  }


  /**
   * The inner finally closes the document stream even if copying fails; the outer one closes the
   * response and swallows its error so it cannot hide the copy failure.
   */
  private void copy(final Document in, final ServletOutputStream out) throws IOException {
    try {
      InputStream inputStream = in.getInputStream();
      try {
        IOUtils.copy(inputStream, out);
        out.flush();
      }
      finally {
        inputStream.close();
      }
    }
    finally {
      try {
        out.close();
      }
      catch (IOException e) {
        // ignore
      }
    }
  }


  private long getLastDelivered(HttpServletRequest request) {
    // Without the header getDateHeader gives -1, which stays invalid and forces a full response.
    return roundToSeconds(request.getDateHeader(HEADER_IF_MODIFIED_SINCE));
  }

  private void setLastModified(HttpServletResponse response, long lastModified) {
    if (isValid(lastModified)) {
      response.setDateHeader(HEADER_LAST_MODIFIED, lastModified);
    }
  }


  private static long roundToSeconds(long millis) {
    // For example, 1234567 becomes 1234000, while 0 or -1 become -1.
    return isValid(millis) ?  millis - (millis % 1000) : -1;
  }

  private static boolean isValid(long millis) {
    return millis > 0;
  }
}
