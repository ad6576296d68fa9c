/*
 * Serves preview documents by mirroring each one from the document manager into a folder under the
 * webapp root and then forwarding the request to that file through the servlet container. Requests
 * ending in "/" are redirected to the configured index file. Paths with an element ending in
 * "_app" are rewritten to that element's index.html before lookup. The mirrored file is rewritten
 * only when it is missing or older than the source, and then only if the MD5 digests of source and
 * target differ. Error dispatches use the same pipeline but skip the license check when a
 * throwable is attached, and fall back to an inline 500 page. The shared state is _webappBasePath,
 * which init resolves and the first write fills in when it is empty.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.AbstractPortalFilter;
import com.belbelio.pm.Factory;
import com.belbelio.pm.InvalidRequestException;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

/**
 * Copies preview documents into the webapp's htdocs folder when they have
 * changed and forwards the request to the copied resource.
 */
public class PreviewContent60xHelperFilter extends AbstractPortalFilter {

   private static Logger _log = Logger.getLogger(PreviewContent60xHelperFilter.class);

   /**
    * Filesystem root of the webapp that documents are mirrored into. It is null when the host
    * config lookup fails; the first writeDocument call then sets it to the servlet context's real
    * path, and later requests reuse that value.
    */
   private String _webappBasePath = null;

   public void init(FilterConfig config) throws ServletException {
      super.init(config);

      try {
         // Read from the "webapp.docroot" property of the root host context; lookup failures are
         // only logged, so the filter still starts.
         _webappBasePath =
            Factory.getHostConfig(getServletContext()).getHostContext("/").getProperty("webapp.docroot");
      }
      catch (InvalidRequestException e) {
         _log.warn(e);
         _webappBasePath = null;
      }
      catch (IOException e) {
         _log.warn(e);
         _webappBasePath = null;
      }

      try {
         // Probes for MD5 once at startup, so a missing algorithm fails filter init instead of
         // every request; writeDocument still handles NoSuchAlgorithmException on its own.
         MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException e) {
         throw new ServletException(e);
      }
   }

   protected void doHttpFilter(
      HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException
   {
      // Only applies when the init parameter is set: with indexFileName "index.html", a request
      // for "/docs/" is redirected to "/docs/index.html" and no document is looked up.
      if ((getIndexFileName() != null) && req.getRequestURI().endsWith("/")) {
         String url = req.getRequestURI() + getIndexFileName();
         HttpUtil.sendRedirect(res, url);
      }
      else {
         handleRequest(req, res, chain);
      }
   }

   private void handleRequest(
      HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException
   {
      HttpResponse response = new HttpResponse(res, getOutputEncoding(), null);
      PortalUrl url = new PortalUrl(getHostConfig(), req);
      // The URL is rebuilt on the rewritten path, so the content type and the later document
      // lookup both use the "_app" index path rather than the requested one.
      Path path = getAppPath(url.getInternalPath());
      _log.debug("document path: " + path);
      url = new PortalUrl(url, path);
      // The content type comes from the rewritten file name and is set before either branch writes
      // or forwards.
      response.setContentType(RequestUtil.getMimeType(getServletContext(), path.getName()));
      _log.debug("content type: " + response.getContentType());

      // A request that carries an HttpError is an error dispatch and takes the branch that never
      // propagates exceptions.
      if (isErrorRequest(req)) {
         handleErrorRequest(req, response, chain, url);
      }
      else {
         handleDocumentRequest(req, response, chain, url);
      }
   }

   private void handleDocumentRequest(
      HttpServletRequest req, HttpResponse response,
      FilterChain chain, PortalUrl url)
      throws IOException, ServletException
   {
      try {
         writeDocument(req, response, chain, url);
      }
      catch (DocumentNotFoundException e) {
         // A missing source document is answered with 404 instead of an exception.
         _log.warn("[404] not found: " + url.getInternalPath());
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      catch (InvalidLicenseException e) {
         throw new PortalException("invalid or missing license", e);
      }
      catch (ServletException e) {
         // ServletException passes through unchanged; every other throwable, including runtime
         // errors, is wrapped in PortalException.
         throw e;
      }
      catch (Throwable e) {
         throw new PortalException(e);
      }
   }

   private void handleErrorRequest(
      HttpServletRequest req, HttpResponse response,
      FilterChain chain, PortalUrl url)
   {
      Throwable error = getThrowable(req);
      if (error != null) {
         _log.error("[500] internal server error", error);
      }

      try
      {
         // Renders the error document through the same mirror-and-forward pipeline;
         // assertValidLicense skips its check here whenever the error carries a throwable.
         writeDocument(req, response, chain, url);
      }
      catch (Throwable e)
      {
         // Fallback page when the error page itself cannot be rendered; the stack trace goes to
         // the client, HTML-escaped.
         _log.error("cannot render error page", e);
         PrintWriter out = response.getWriterInternal();
         out.println("<h1>500</h1>");
         out.println("<h2>Internal Server Error</h2>");
         out.println("<pre>" + StringUtils.encodeAsHtml(Util.getStackTrace(e)) + "</pre>");
         out.flush();
      }
   }

   private void assertValidLicense(HttpServletRequest request)
      throws InvalidLicenseException
   {
      // The license is checked only when no throwable is attached, so error pages can still render
      // while the license check would fail.
      if (getThrowable(request) == null) {
         Factory.assertValidLicense(getServletContext());
      }
   }

   private boolean isErrorRequest(HttpServletRequest req) {
      return HttpError.extractFrom(req) != null;
   }

   private static Throwable getThrowable(HttpServletRequest req) {
      HttpError error = HttpError.extractFrom(req);
      return error == null ? null : error.getThrowable();
   }

   /**
    * The index file name from the filter's init parameter "indexFileName"; without it "/"
    * requests are not redirected.
    */
   private String getIndexFileName() {
      return getFilterConfig().getInitParameter("indexFileName");
   }

   /**
    * Scans from the root for the first element ending in "_app", drops the path.getLength() - 1 -
    * i elements after it and appends index.html. For example, in a/b_app/x/y (length 4) the match
    * is at i = 1, so 2 elements are removed, giving a/b_app/index.html. A path without such an
    * element is returned unchanged.
    */
   protected static Path getAppPath(Path path)
   {
      for (int i = 0; i < path.getLength(); i++)
      {
         String element = path.getElement(i);
         if (element.endsWith("_app"))
         {
            Path parent = path.removeLastElements(path.getLength() - 1 - i);
            return parent.getChild("index.html");
         }
      }
      return path;
   }

   private void writeDocument(
      HttpServletRequest request,
      HttpResponse response,
      FilterChain chain,
      PortalUrl url)
      throws ServletException, PortalException, InvalidLicenseException,  IOException
   {
      assertValidLicense(request);

      Path path = url.getInternalPath();
      // The webapp-relative path built below is used twice: as the file location under the webapp
      // root and as the forward target, so both always point at the same resource.
      String requestedPath = path.asString();

      // determine paths
      String inWebappPath = "/htdocs/"+ getTemplatename() + requestedPath;

      try {

         // The fallback writes the shared field, so only the first request with an unset base path
         // pays for the lookup.
         if (_webappBasePath == null || _webappBasePath.equals("")) {
            _webappBasePath = getServletContext().getRealPath("/");
         }

         // remove trailing / (from a local copy, so that requests never trim the shared field)
         String webappBasePath = _webappBasePath;
         // Trims a trailing slash so that joining with inWebappPath, which starts with "/htdocs/",
         // gives no doubled separator.
         if (webappBasePath.endsWith("/")) {
            webappBasePath = webappBasePath.substring(0, webappBasePath.length()-1);
         }

         // compute resource path
         String resourcePath = webappBasePath + inWebappPath;

         if (_log.isDebugEnabled()) {
            _log.debug("requestedPath  =" + requestedPath);
            _log.debug("contextRealPath=" + getServletContext().getRealPath("/"));
            _log.debug("resourcePath   =" + resourcePath);
         }

         // flag für resource-copy
         boolean doCopy = false;

         // File object on resource
         File f = new File(resourcePath);
         // Reads the source timestamp before any file work; the document is fetched again later
         // only if its content is needed.
         long lastModifiedSource = getDocumentManager().getDocument(path).getLastModified();

         if (!f.exists()) {
            // does not exist

            if (f.isDirectory()) {
               // create directory
               f.mkdirs();
               f.setLastModified(lastModifiedSource);
            }
            else {
               // is file - need copy

               // create parent folders
               if (!f.getParentFile().exists()) {
                  f.getParentFile().mkdirs();
               }

               // create file
               f.createNewFile();
               // A freshly created empty file is always marked for copying.
               doCopy = true;
            }
         }
         else {
            // file exists

            // check timestamp
            if (lastModifiedSource > f.lastModified()) {
               doCopy = true;
            }
         }

         // Even when flagged, the target is rewritten only if its MD5 differs from the source's,
         // so unchanged content keeps its file untouched.
         if (doCopy) {

            // hash
            byte[] srcHash = null;
            byte[] dstHash = null;

            // buffer for the source content, used for the digest
            ByteArrayOutputStream quelle = new ByteArrayOutputStream();

            // get input-stream to digest source-file
            InputStream previewStream = null;

            try {
               // If the source has vanished since its timestamp was read, the mirrored file is
               // deleted and the not-found error propagates, so handleDocumentRequest answers 404.
               previewStream = getDocumentManager().getDocument(path).getInputStream();
            }
            catch (DocumentNotFoundException e) {
               if (f.isFile()) {
                  f.delete();
               }
               throw e;
            }

            // The whole source is buffered in memory because it is used twice: once for its digest
            // and, if the digests differ, once to write the target. copy closes previewStream.
            copy(previewStream, quelle);

            // compute digest
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            quelle.close();
            srcHash = md5.digest(quelle.toByteArray());

            // compute digest on destination-file
            FileInputStream fis = new FileInputStream(f);
            // Reads the current target content fully for its digest; copy closes fis.
            ByteArrayOutputStream ziel = new ByteArrayOutputStream();
            copy(fis, ziel);

            // compute digest
            md5 = MessageDigest.getInstance("MD5");
            ziel.close();
            dstHash = md5.digest(ziel.toByteArray());

            // check hashes
            if ((dstHash != null) && Arrays.equals(srcHash, dstHash)) {
               // same file - skip update
               _log.debug("file in webapp context identical with source - skip update");
            }
            else {
               // different file - update
               _log.debug("updating file in webapp context");

               // open target file
               FileOutputStream fos = new FileOutputStream(f);

               // create byte-input from the source content
               ByteArrayInputStream srcStream = new ByteArrayInputStream(quelle.toByteArray());

               // write it to the target file
               copy(srcStream, fos);

               fos.close();

               // Setting the target's timestamp to the source's makes the timestamp check above
               // treat the file as current on later requests.
               f.setLastModified(lastModifiedSource);
            }
         }
      }
      catch (IOException e) {
         // I/O and digest failures are logged and wrapped, so callers see only PortalException
         // from the mirroring step.
         _log.error("Error in Preview pipeline", e);
         throw new PortalException("Error in Preview pipeline", e);
      }
      catch (NoSuchAlgorithmException nsae) {
         _log.error("Error in Preview pipeline", nsae);
         throw new PortalException("Error in Preview pipeline", nsae);
      }

      // forward to the resource inside the webapp
      RequestDispatcher dispatcher = request.getRequestDispatcher(inWebappPath);
      try {
         // The container serves the mirrored file; forward failures are logged and wrapped the
         // same way.
         dispatcher.forward(request, response);
      }
      catch (ServletException e) {
         _log.error("Error in Preview pipeline during forward", e);
         throw new PortalException("Error in Preview pipeline during forward", e);
      }
      catch (IOException e) {
         _log.error("Error in Preview pipeline during forward", e);
         throw new PortalException("Error in Preview pipeline during forward", e);
      }
   }

   /**
    * Spring's FileCopyUtils copies all bytes and closes both streams itself; the finally block
    * closes the input again so it is closed on the failure path too.
    */
   private void copy(InputStream in, OutputStream out) throws PortalException {
      try {
         FileCopyUtils.copy(in, out);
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
    * Folder under htdocs that documents are mirrored into and forwarded from; subclasses can
    * override it to use a different folder.
    */
   protected String getTemplatename() {
      return "mastertemplate";
   }
}
