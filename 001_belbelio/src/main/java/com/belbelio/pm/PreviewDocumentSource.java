/*
 * Streams documents from a GUI server's preview endpoint over HTTP, building each URL from the
 * configured GUI base URL, a fixed preview URI and the requested path. A GET is sent without
 * following redirects. A 200 becomes a stream that returns its pooled connection when closed. A
 * 3xx on the first attempt triggers a login through GuiAccessor on the same shared HttpClient,
 * followed by one retry. A 404 becomes DocumentNotFoundException and any other status an
 * IOException. The HttpClient and GuiAccessor are created lazily on first use, so setGuiUrl and
 * setTokenManager must be called before the first fetch, because GuiAccessor captures both values
 * when it is built.
 */
package com.belbelio.pm;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.pm.util.GuiAccessor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class PreviewDocumentSource implements DocumentSource {
    private static final int PREVIEW_MODE = 11;
    private static final String PREVIEW_URI = "/preview/-/-/mastertemplate/11";
    private static final String PREVIEW_LOGIN = "root";
    private static final int MAX_CONNECTIONS = 20;

    private static Logger _log = Logger.getLogger(PreviewDocumentSource.class);
    private String _guiUrl;
    private TokenManager _tokenManager;
    // thread handling is done by MultiThreadedHttpConnectionManager
    private HttpClient _httpClient;
    private GuiAccessor _guiAccessor;

    public PreviewDocumentSource() {
    }

    public void setGuiUrl(String guiUrl) {
        _guiUrl = guiUrl;
    }

    public void setTokenManager(TokenManager tokenManager) {
        _tokenManager = tokenManager;
    }

    /**
     * Reports the current time for every path instead of a real modification time, so each call
     * reports the document as just changed.
     */
    public long getLastModified(String path) {
        return System.currentTimeMillis();
    }

    public InputStream getInputStream(String path) throws IOException,
            DocumentNotFoundException {
        _log.debug("getInputStream: " + path);
        return getPreviewInputStream(path, true);
    }

    /**
     * isFirstTry limits the login-and-retry to one round: the recursive call passes false, so a
     * second redirect falls through to the 404 and IOException checks, e.g. 302 then 302 ends in
     * an IOException carrying the second status line.
     */
    private InputStream getPreviewInputStream(String path, boolean isFirstTry)
            throws IOException, DocumentNotFoundException {
        GetMethod request = executePreviewRequest(path);
        if (isSuccess(request)) {
            return getPreviewInputStream(request);
        }

        // Only the success path hands the connection to a stream, so every other outcome must
        // release it here before deciding which exception to throw; the checks below only read the
        // status already stored on the method.
        request.releaseConnection();
        if (isFirstTry && isRedirect(request)) {
            // redirect usually means we need to login first
            executeGuiLogin();
            return getPreviewInputStream(path, false);
        }
        if (isNotFound(request)) {
            throw new DocumentNotFoundException(path);
        }

        throw new IOException("cannot fetch document: " + path
                + ", http response: " + getStatus(request));
    }

    /**
     * Ownership of the connection passes to the returned stream, and the caller must close it; if
     * the body stream cannot be obtained, the connection is released here so it does not stay
     * taken from the pool.
     */
    private InputStream getPreviewInputStream(GetMethod request)
            throws IOException {
        try {
            return new PreviewInputStream(request);
        }
        catch (IOException e) {
            request.releaseConnection();
            throw e;
        }
    }

    private GetMethod executePreviewRequest(String path) throws IOException {
        String previewUrl = _guiUrl + PREVIEW_URI + path;
        _log.debug("GET " + previewUrl);

        GetMethod request = new GetMethod(previewUrl);
        // Redirects are not followed so that a 3xx reaches getPreviewInputStream, where it is
        // treated as a request to log in.
        request.setFollowRedirects(false);
        getHttpClient().executeMethod(request);
        return request;
    }

    private void executeGuiLogin() throws IOException {
        getGuiAccessor().executeLogin(getHttpClient(), PREVIEW_LOGIN);
    }

    /**
     * Synchronized so concurrent first calls build a single client; the pool allows 20 connections
     * in total and 20 per host, which equals the total because the GUI server is the host this
     * class requests.
     */
    private synchronized HttpClient getHttpClient() {
        if (_httpClient == null) {
            MultiThreadedHttpConnectionManager manager =
                new MultiThreadedHttpConnectionManager();
            manager.getParams().setMaxTotalConnections(MAX_CONNECTIONS);
            manager.getParams().setDefaultMaxConnectionsPerHost(
                    MAX_CONNECTIONS);
            _httpClient = new HttpClient(manager);
        }
        return _httpClient;
    }

    private synchronized GuiAccessor getGuiAccessor() {
        if (_guiAccessor == null) {
            _guiAccessor = new GuiAccessor(_tokenManager, _guiUrl);
        }
        return _guiAccessor;
    }

    private static String getStatus(GetMethod request) {
        return request.getStatusLine().toString();
    }

    private static boolean isSuccess(GetMethod request) {
        return request.getStatusCode() == HttpStatus.SC_OK;
    }

    private static boolean isNotFound(GetMethod request) {
        return request.getStatusCode() == HttpStatus.SC_NOT_FOUND;
    }

    /**
     * True for any status whose decimal text starts with "3", i.e. 300 through 399, including 304.
     */
    private static boolean isRedirect(HttpMethod request) {
        return String.valueOf(request.getStatusCode()).startsWith("3");
    }

    /**
     * close releases the connection back to the pool first and then closes the wrapped body
     * stream; a stream that is never closed keeps its connection out of the pool.
     */
    private static class PreviewInputStream extends FilterInputStream {
        private GetMethod _method;

        public PreviewInputStream(GetMethod method) throws IOException {
            super(method.getResponseBodyAsStream());
            _method = method;
        }

        public void close() throws IOException {
            _method.releaseConnection();
            super.close();
        }
    }
}
