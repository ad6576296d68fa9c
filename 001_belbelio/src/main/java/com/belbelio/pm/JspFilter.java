/*
 * Copies the document attached to the request into the web application's own directory tree and
 * dispatches the request to that copy, so the servlet container compiles and runs it as a JSP.
 * doHttpFilter uses a request attribute to tell a fresh request from the filter's own dispatch
 * coming back through the chain. handleRequest copies the document first and then dispatches it.
 * copy writes only when isCopyNecessary says so, and it first copies every static include found in
 * the source. Each file is written to a temporary file and then renamed onto the target. The base
 * path and the digest are set up once in afterPropertiesSet and shared by all requests.
 */
package com.belbelio.pm;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.doc.DocumentNotFoundException;
import com.belbelio.pm.util.RequestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.FileCopyUtils;

/**
 * Copies JSPs to <code>&lt;servlet context&gt;/jspcache</code> and
 * forwards (or includes) the request to that copy.
 */
public class JspFilter extends AbstractPortalFilter implements InitializingBean {

    /**
     * Request attributes the container sets on included or forwarded requests; isIncluded and
     * isForwarded test only whether they are present.
     */
    static final String JAVAX_SERVLET_INCLUDE_REQUEST_URI =
            "javax.servlet.include.request_uri";
    static final String JAVAX_SERVLET_FORWARD_REQUEST_URI =
            "javax.servlet.forward.request_uri";
    static final String JAVAX_SERVLET_INCLUDE_SERVLET_PATH =
            "javax.servlet.include.servlet_path";

    /**
     * Serves both as the directory under the web app root that receives the copies and as the URL
     * prefix used to dispatch to them, so written files and dispatched paths line up.
     */
    private static final String HTDOCS = "/jspcache";
    /**
     * Marks a dispatch made by dispatch(); only the string value is used as the attribute key.
     */
    private static final String JSPFILTER_MANUAL_DISPATCHED =
            "JSPFILTER_MANUAL_FORWARDED";

    /**
     * File system root of the web app with no trailing slash, so appending "/jspcache" yields a
     * well-formed path.
     */
    private String _webappBasePath;

    /**
     * Shared by all requests; getMd5Hash synchronizes on it.
     */
    private MessageDigest _md5;

    /*
     * post-initialization methods
     */

    public void afterPropertiesSet() throws NoSuchAlgorithmException {
        _webappBasePath = computeWebAppBasePath();
        _md5 = MessageDigest.getInstance("MD5");
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // super.init runs first because afterPropertiesSet reads the servlet context through
        // computeWebAppBasePath.
        super.init(config);
        try {
            afterPropertiesSet();
        } catch (NoSuchAlgorithmException e) {
            _log.error(e);
            throw new ServletException(e);
        }
    }

    String computeWebAppBasePath() {
        // getRealPath gives null when the web app has no unpacked directory on disk, and then no
        // copies can be written.
        String path = getServletContext().getRealPath("/");
        if (path == null || path.equals("")) throw new RuntimeException(
                        "The web application file system location could not be determined. " +
                        "No JSP support available - please deactivate the JSP filter.");
        // Example: "/srv/app/" becomes "/srv/app".
        if(path.endsWith("/")) path = path.substring(0,path.length() - 1);
        return path;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        _log.debug("request forwarded/included by jsp filter: "
                + req.getAttribute(JSPFILTER_MANUAL_DISPATCHED));
        // Boolean.TRUE.equals treats a missing attribute (null) as false.
        if (Boolean.TRUE.equals(req.getAttribute(JSPFILTER_MANUAL_DISPATCHED))) {
            // we are called after the JSP copied to the web app was forwarded
            // (manually) or included (this does not call the filters)
            _log.debug("JSP Filter forward/include, will continue chain");
            // The marker is removed so it covers only this one pass, and a later request through
            // the filter is handled again.
            req.removeAttribute(JSPFILTER_MANUAL_DISPATCHED);
            chain.doFilter(req, res);
        } else {
            _log.debug("will handle req for uri: " + req.getRequestURI());
            handleRequest(req, res, chain);
        }
    }

    protected void handleRequest(final HttpServletRequest req,
            final HttpServletResponse res, final FilterChain filterChain)
            throws IOException, PortalException, FileNotFoundException,
            ServletException {

        // The document itself is read from the Document.REQUEST_ATTRIBUTE attribute, and the
        // internal path decides where its copy lands.
        Path path = RequestUtil.getPortalUrl(req).getInternalPath();
        copy((Document) req.getAttribute(Document.REQUEST_ATTRIBUTE),
                path, getFsPrefix());
        dispatch(req, res, path);
    }

    /**
     * For included or forwarded requests, rebuilds the URL so its internal path names the document
     * rather than the copy. Includes take the include servlet path. A leading "/jspcache" is
     * stripped; for example, "/jspcache/a/b.jsp" becomes "/a/b.jsp".
     */
    PortalUrl getPortalUrl(HttpServletRequest req)
            throws IOException, InvalidRequestException {
        PortalUrl url = new PortalUrl(getHostConfig(), req);
        if (isIncluded(req) || isForwarded(req)) {
            Path path = url.getInternalPath();
            if (isIncluded(req)) {
                path = new Path((String) req.getAttribute(JAVAX_SERVLET_INCLUDE_SERVLET_PATH));
            }
            String pathString = path.asString();
            String inWebappPathPrefix = getInWebappPathPrefix();
            if (pathString.startsWith(inWebappPathPrefix)) {
                path =
                        new Path(pathString.substring(inWebappPathPrefix.length()));
            }
            url = new PortalUrl(url, path);
        }
        return url;
    }

    private boolean isForwarded(HttpServletRequest req) {
        return req.getAttribute(JAVAX_SERVLET_FORWARD_REQUEST_URI) != null;
    }

    private boolean isIncluded(HttpServletRequest req) {
        return req.getAttribute(JAVAX_SERVLET_INCLUDE_REQUEST_URI) != null;
    }

    /**
     * Saves the current path-prefix attribute, sets the marker and the "/jspcache" prefix, and
     * then includes or forwards to match how the current request arrived. For example, path
     * "/a/b.jsp" dispatches to "/jspcache/a/b.jsp". The saved prefix is put back once the
     * dispatcher returns.
     */
    protected void dispatch(final HttpServletRequest request,
            final HttpServletResponse response, Path path)
            throws ServletException, IOException {
        String pathPrefix =
                (String)request.getAttribute(PortalUrl.REQUEST_ATTRIBUTE_PATH_PREFIX);
        request.setAttribute(JSPFILTER_MANUAL_DISPATCHED, Boolean.TRUE);
        request.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_PATH_PREFIX,
                HTDOCS);
        // Set before dispatching, so the JSP's output uses the document manager's output encoding.
        response.setCharacterEncoding(getDocumentManager().getOutputEncoding());
        RequestDispatcher dispatcher =
                request.getRequestDispatcher(getInWebappPathPrefix() +
                        path.asString());
        if (isIncluded(request)) {
            dispatcher.include(request, response);
        } else {
            dispatcher.forward(request, response);
        }
        request.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_PATH_PREFIX,
                pathPrefix);
    }

    protected String getFsPrefix() {
        // Example: "/srv/app" + "/jspcache" gives "/srv/app/jspcache".
        return _webappBasePath + getInWebappPathPrefix();
    }

    String getInWebappPathPrefix() {
        return HTDOCS;
    }

    private byte[] getMd5Hash(InputStream in)
            throws IOException {
        // The whole stream is buffered in memory and digested in a single call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileCopyUtils.copy(in, out);
        // One digest serves all requests, and a MessageDigest is not thread-safe.
        synchronized (_md5) {
            return _md5.digest(out.toByteArray());
        }
    }

    /**
     * Relative include names resolve against the including file's directory; for example,
     * "header.jsp" included from "/a/b.jsp" becomes "/a/header.jsp". Each include goes back
     * through copy, so nested includes are copied too. A failure is only logged, so the remaining
     * includes and the including file are still copied.
     */
    private void copyStaticIncludes(ByteArrayOutputStream source, Path path,
            String fsPrefix) {
        Set<String> matches = findStaticIncludes(source);
        _log.debug("static includes: " + matches);
        for (Iterator<String> i = matches.iterator(); i.hasNext();) {
            String includedFileName = i.next();
            Path newPath = new Path(includedFileName);
            if (newPath.isRelative()) {
                newPath =
                        new Path(path.getParent().toString() + "/" + includedFileName);
            }
            try {
                copy(getDocumentManager().getDocument(newPath), newPath, fsPrefix);
            } catch (Exception e) {
                _log.error("error while trying to copy included jsps", e);
            }
        }
    }

    void copy(Document document, Path path, String fsPrefix)
            throws IOException,
            PortalException, DocumentNotFoundException,
            FileNotFoundException {
        // The target is the file-system prefix joined with the internal path, e.g.
        // "/srv/app/jspcache" + "/a/b.jsp".
        File file = new File(fsPrefix + path);
        if (isCopyNecessary(document, file)) {
            _log.debug("Entering doCopy withFile : " + file.getAbsolutePath());
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                // Creates any missing directories under the cache before the temporary file is
                // written.
                parentFile.mkdirs();
            }
            // create within memory so that processing static includes is not confused by copying already copied files
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            InputStream in = document.getInputStream();
            try {
                IOUtils.copy(in, source);
            } finally {
                in.close();
            }
            // Includes are copied before the including file is written.
            copyStaticIncludes(source, path, fsPrefix);
            _log.debug("updating file in webapp context");
            // The thread id in the temporary name keeps concurrent requests copying the same
            // document from writing into one file.
            File tmpFile = new File(file.getPath() + "." + Thread.currentThread().getId());
            FileCopyUtils.copy(new ByteArrayInputStream(source.toByteArray()), new FileOutputStream(tmpFile));
            // Gives the copy the document's own timestamp, which isCopyNecessary later compares
            // against the document.
            tmpFile.setLastModified(document.getLastModified());
            // renameTo can fail when the target already exists; the fallback deletes the target
            // and tries again.
            if (!tmpFile.renameTo(file)) {
                tryDeleteAndRename(tmpFile, file);
            }
        }
    }

    /**
     * Synchronized on the filter so only one thread at a time deletes and replaces a target. If
     * either the delete or the rename fails, the temporary file is removed, which leaves no stray
     * files behind.
     */
    synchronized void tryDeleteAndRename(File from, File to) {
        if (!to.delete() || !from.renameTo(to)) {
            from.delete();
        }
    }

    /**
     * Matches directives such as <%@ include file="x.jsp" %> and collects "x.jsp". Only names
     * ending in "jsp" are captured, and the set drops duplicates. The buffer is decoded with the
     * platform default charset.
     */
    private Set<String> findStaticIncludes(ByteArrayOutputStream source) {
        Set<String> result = new HashSet<String>();
        Matcher matcher =
                Pattern.compile("<%@\\s*include\\s+file\\s*=\\s*\"([^\"]*jsp)?\"\\s*%>").matcher(source.toString());
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * A missing file is always copied, and a document no newer than its copy never is. If the
     * document is newer, its content is hashed against the copy, so a newer timestamp with
     * identical bytes causes no rewrite.
     */
    boolean isCopyNecessary(Document document, File f) throws IOException {
        if (!f.exists())
            return true;

        if (document.getLastModified() > f.lastModified()) {
            byte[] dstHash = getMd5Hash(new FileInputStream(f));
            InputStream in = document.getInputStream();
            try {
                return dstHash == null || !Arrays.equals(getMd5Hash(in), dstHash);
            } finally {
                in.close();
            }
        } else {
            return false;
        }
    }
}
