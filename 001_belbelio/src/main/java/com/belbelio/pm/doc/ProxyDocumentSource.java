/*
 * Fetches documents over HTTP by appending each path to a configured URL prefix and sending a GET
 * that does not follow redirects. Only a 200 response becomes a document; 404 and 3xx other than
 * 304 are reported as not found, and any other status becomes an IOException wrapped into
 * DocumentNotFoundException. On success the connection stays open inside the returned
 * ProxyDocument and is released only when its stream is closed. One HttpClient, pooled to 20
 * connections, is created lazily and shared by all requests.
 */
package com.belbelio.pm.doc;

import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * DocumentSource on top of HTTP.
 */
public class ProxyDocumentSource implements DocumentSource,
    InitializingBean {

  /**
   * See getHttpClient.
   */
  private static final int MAX_CONNECTIONS = 20;

  private static Log _log = LogFactory.getLog(ProxyDocumentSource.class);


  private String _urlPrefix;

  private HttpClient _httpClient;


  /**
   * Set the URL prefix for which all document paths are valid. The document
   * path is appended to this prefix as is.
   *
   * @param urlPrefix           URL prefix
   */
  public void setUrlPrefix(String urlPrefix) {
    _urlPrefix = urlPrefix;
  }


  @Override
  public void afterPropertiesSet() throws IllegalStateException {
    if (_urlPrefix == null) {
      throw new IllegalStateException(
          "Property urlPrefix has to be set!");
    }
  }


  @Override
  public String getInputEncoding() {
    // Each document instead takes its charset from its own HTTP response in getReader.
    throw new UnsupportedOperationException(
        "General input encoding not available");
  }

  @Override
  public Document getDocument(final String path)
      throws DocumentNotFoundException {
    try {
      GetMethod request = executeRequest(path);
      if (!isSuccess(request)) {
        request.releaseConnection();    // no ProxyDocument will release it
        // Redirects count as missing because they are never followed.
        if (isNotFound(request)) {
          throw new DocumentNotFoundException(path);
        }
        // For example, a 500 ends here; the catch below wraps it with the path as cause.
        throw new IOException("HTTP response: " + getStatus(request));
      }
      return new ProxyDocument(request);
    }
    catch (IOException e) {
      throw new DocumentNotFoundException(path, e);
    }
  }


  private GetMethod executeRequest(String path) throws IOException {
    String url = _urlPrefix + path;
    _log.debug("GET " + url);
    GetMethod request = new GetMethod(url);
    // Keeps 3xx responses visible so isNotFound can map them to not found.
    request.setFollowRedirects(false);
    getHttpClient().executeMethod(request);
    return request;
  }

  /**
   * Synchronized so that concurrent first calls create only one client and pool.
   */
  private synchronized HttpClient getHttpClient() {
    if (_httpClient == null) {
      MultiThreadedHttpConnectionManager manager =
          new MultiThreadedHttpConnectionManager();
      manager.getParams().setMaxTotalConnections(MAX_CONNECTIONS);
      // The per-host limit equals the total, so all 20 connections may go to the single host of
      // the prefix.
      manager.getParams().setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS);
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

  private static boolean isRedirected(GetMethod request) {
    // Covers 301, 302, 307 and the like; 304 is excluded because it is not a redirect.
    return request.getStatusCode() >= 300 && request.getStatusCode() < 400 &&
        request.getStatusCode() != HttpStatus.SC_NOT_MODIFIED;
  }

  private static boolean isNotFound(GetMethod request) {
    return request.getStatusCode() == HttpStatus.SC_NOT_FOUND || isRedirected(request);
  }


  private static class ProxyDocument implements Document {
    private final GetMethod _method;
    private final long _lastModified;

    ProxyDocument(GetMethod method) {
      _method = method;
      _lastModified = System.currentTimeMillis(); // the response's
      // Last-Modified header is not used
    }

    @Override
    public long getLastModified() {
      return _lastModified;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Each call wraps the same response body, which can be read only once.
      return new ProxyInputStream(_method);
    }

    @Override
    public Reader getReader() throws IOException {
      // Decodes with the charset the response declares.
      return new InputStreamReader(
          getInputStream(), _method.getResponseCharSet());
    }

    @Override
    public URL getURL() {
      try {
        URI uri = _method.getURI();
        // Only scheme, host, port and path are kept, so a query string is dropped; a missing port
        // arrives as -1, which URL reads as the default port.
        return new URL(
            uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());
      }
      catch (MalformedURLException e) {
        // The document then has no URL instead of failing.
        return null;
      }
      catch (URIException e) {
        return null;
      }
    }
  }


  /**
   * Ties releasing the pooled connection to closing the body stream.
   */
  private static class ProxyInputStream extends FilterInputStream {
    private final GetMethod _method;

    ProxyInputStream(GetMethod method) throws IOException {
      super(method.getResponseBodyAsStream());
      _method = method;
    }

    public void close() throws IOException {
      // The connection is released only here, after the body stream is closed, also when closing
      // fails.
      try {
        super.close();
      }
      finally {
        _method.releaseConnection();
      }
    }
  }
}
