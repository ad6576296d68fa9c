/*
 * Serves documents from the document manager with conditional GET support. It compares the
 * request's If-Modified-Since header with the document's last-modified time, both cut to whole
 * seconds, and answers 304 when they are equal. Otherwise it sends the body along with a
 * Last-Modified header and a content type. Non-positive or unparsable times count as unknown and
 * always lead to a full response.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.fileutil.CopyShop;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Renders static content from the document manager, answering unchanged
 * documents with "304 not modified".
 */
public class StaticContentServlet extends ContentServlet {

   private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
   private static final String LAST_MODIFIED = "Last-Modified";
   private static Logger _log = Logger.getLogger(StaticContentServlet.class);


   protected void writeDocument(HttpServletRequest request, HttpResponse response, PortalUrl url)
      throws DocumentNotFoundException, PortalException
   {
      Path path = url.getInternalPath();
      long lastDelivered = getLastDelivered(request);
      long lastModified = getLastModified(path);

      // Exact equality decides this: a document modified at 1700000000500 ms rounds to
      // 1700000000000, and a header with that value gives 304. Any other value, older or newer,
      // sends the document.
      if (isValid(lastDelivered) && (lastModified == lastDelivered)) {
         response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
         _log.debug("[304] not modified: " + path);
      }
      else {
         setLastModified(response, lastModified);
         response.setContentType(RequestUtil.getMimeType(getServletContext(), path.getName()));
         copy(getInputStream(path), response.getOutputStreamInternal());
         _log.debug("[200] ok: " + path);
      }
   }

   private void copy(InputStream in, OutputStream out) throws PortalException {
      try {
         CopyShop.copy(in, out);
      }
      catch (IOException e) {
         throw new PortalException(e);
      }
      finally {
         try {
            in.close();
         }
         catch (IOException ignore) {}
      }
   }

   /**
    * getDateHeader returns -1 when the header is absent and throws on a value that is not a date;
    * both cases end up as -1, which isValid rejects.
    */
   private long getLastDelivered(HttpServletRequest request) {
      try {
         return roundToSeconds(request.getDateHeader(IF_MODIFIED_SINCE));
      }
      catch (IllegalArgumentException e) {  // not a date
         return -1;
      }
   }

   private InputStream getInputStream(Path path) throws DocumentNotFoundException, PortalException {
      try {
         return getDocumentManager().getDocument(path).getInputStream();
      }
      catch (IOException e) {
         throw new PortalException(e);
      }
   }

   private long getLastModified(Path path) throws DocumentNotFoundException, PortalException {
      try {
         return roundToSeconds(getDocumentManager().getDocument(path).getLastModified());
      }
      catch (IOException e) {
         throw new PortalException(e);
      }
   }

   private void setLastModified(HttpResponse response, long lastModified) {
      // The header is left out when the document has no positive timestamp.
      if (isValid(lastModified)) {
         response.setDateHeader(LAST_MODIFIED, lastModified);
      }
   }

   private static long roundToSeconds(long millis) {
      // Drops the milliseconds, so 12345 becomes 12000; zero or negative input maps to -1.
      return isValid(millis) ? (millis - (millis % 1000)) : -1;
   }

   private static boolean isValid(long millis) {
      return millis > 0;
   }
}
