/*
 * Streams documents from another HTTP server by appending the requested path to a configured URL
 * prefix and issuing a GET through a lazily created, pooled HttpClient. A 200 response is returned
 * as a stream that releases its connection on close. A 404, or any 3xx except 304, is reported as
 * DocumentNotFoundException, and any other status as an IOException carrying the status line. The
 * prefix is read on every request, so it must be set before the first fetch.
 */
package com.belbelio.pm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class ProxyDocumentSource implements DocumentSource {
    private static final int MAX_CONNECTIONS = 20;

    private static Logger _log = Logger.getLogger(ProxyDocumentSource.class);
    private String _urlPrefix;
    // thread handling is done by MultiThreadedHttpConnectionManager
    private HttpClient _httpClient;

    public ProxyDocumentSource() {
    }

    public void setUrlPrefix(String urlPrefix) {
        _urlPrefix = urlPrefix;
    }

    /**
     * Returns the current time for every path, so documents never appear unchanged.
     */
    public long getLastModified(String path) {
        return System.currentTimeMillis();
    }

    public InputStream getInputStream(String path)
            throws DocumentNotFoundException, IOException {
        _log.debug("getInputStream: " + path);
        return getProxyInputStream(path);
    }

    private InputStream getProxyInputStream(String path)
            throws DocumentNotFoundException, IOException {
        GetMethod request = executeRequest(path);
        if (isSuccess(request)) {
            return getProxyInputStream(request);
        }

        // A non-200 response has no stream to own the connection, so it is released before either
        // exception is thrown.
        request.releaseConnection();
        if (isNotFound(request)) {
            throw new DocumentNotFoundException(path);
        }
        throw new IOException("Cannot fetch document: " + path
                + ", http response: " + getStatus(request));
    }

    private InputStream getProxyInputStream(GetMethod request)
            throws IOException {
        try {
            return new ProxyInputStream(request);
        }
        catch (IOException e) {
            request.releaseConnection();
            throw e;
        }
    }

    private GetMethod executeRequest(String path) throws IOException {
        String url = _urlPrefix + path;
        _log.debug("GET " + url);
        GetMethod request = new GetMethod(url);
        // Redirects are left unfollowed so isNotFound can treat them as a missing document.
        request.setFollowRedirects(false);
        getHttpClient().executeMethod(request);
        return request;
    }

    /**
     * Synchronized lazy creation gives all threads one client whose pool is capped at 20
     * connections in total and per host.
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

    private static String getStatus(GetMethod request) {
        return request.getStatusLine().toString();
    }

    private static boolean isSuccess(GetMethod request) {
        return request.getStatusCode() == HttpStatus.SC_OK;
    }

    /**
     * 301 or 302 yields true, while 304 yields false and therefore falls through to the
     * IOException in getProxyInputStream.
     */
    private static boolean isRedirected(GetMethod request) {
        return request.getStatusCode() >= 300
                && request.getStatusCode() < 400
                && request.getStatusCode() != HttpStatus.SC_NOT_MODIFIED;
    }

    /**
     * Redirects count as not found, so a moved document surfaces as DocumentNotFoundException
     * rather than an IOException.
     */
    private static boolean isNotFound(GetMethod request) {
        return request.getStatusCode() == HttpStatus.SC_NOT_FOUND
                || isRedirected(request);
    }

    private static class ProxyInputStream extends FilterInputStream {
        private GetMethod _method;

        public ProxyInputStream(GetMethod method) throws IOException {
            super(method.getResponseBodyAsStream());
            _method = method;
        }

        /**
         * The finally block releases the connection even if closing the wrapped stream throws.
         */
        public void close() throws IOException {
            try {
                super.close();
            }
            finally {
                _method.releaseConnection();
            }
        }
    }
}
