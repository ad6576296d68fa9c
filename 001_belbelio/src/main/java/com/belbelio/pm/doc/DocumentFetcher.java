package com.belbelio.pm.doc;

import com.belbelio.libs.fileutil.CopyShop;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.user.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Utility class for retrieving document content.
 */
public class DocumentFetcher {

	// === class members =================================================== //

	private static Logger _log = Logger.getLogger(DocumentFetcher.class);

	private static final String SESSION_ID = "jsessionid";

	/**
	 * Shared by all instances and created on first use, so the proxy comes from whichever instance
	 * calls getHttpClient first.
	 */
	private static HttpClient _httpClient = null;

	// === instance members ================================================= //

	private String _serverUrl = null;

	private String _proxy = null;

	// === constructors ==================================================== //

	/**
	 * Constructor
	 * 
	 * @param serverUrl
	 *            server URL
	 * @param proxy
	 *            used proxy server, format: "[host]:[port]"
	 */
	public DocumentFetcher(String serverUrl, String proxy) {
		_serverUrl = serverUrl;
		_proxy = proxy;
		_log.debug("instance created for server url: " + serverUrl);
	}

	// === methods ========================================================= //

	/** Retrieve the document content for the specified path and user. */
	public Reader getReader(User user, Path path) throws IOException {
		_log.debug("getReader: " + user + ", " + path);
		GetMethod request = new GetMethod(getRequestPath(user, path));
		request.setFollowRedirects(true);
		return fetchReader(request);
	}

	/** Retrieve the document content for the specified path and user. */
	public InputStream getInputStream(User user, Path path) throws IOException {
		_log.debug("getInputStream: " + user + ", " + path);
		GetMethod request = new GetMethod(getRequestPath(user, path));
		request.setFollowRedirects(true);
		return fetchInputStream(request);
	}

	/** Retrieve the response content for the specified URL. */
	public InputStream getInputStream(String url) throws IOException {
		_log.debug("getInputStream: " + url);
		GetMethod request = new GetMethod(url);
		// NOTE: do not follow redirects here
		request.setFollowRedirects(false);
		return fetchInputStream(request);
	}

	// === private ========================================================= //

	private String getRequestPath(User user, Path path) {
		String requestPath = _serverUrl + path.asString();
		// With a user, the session id (the user's attribute "jsessionid") is added as a path
		// parameter, e.g. "/a.html" becomes "/a.html;jsessionid=<id>", so the request runs in that
		// user's session.
		return (user == null) ? requestPath : requestPath + ";" + SESSION_ID + "=" + user.getAttribute(SESSION_ID);
	}

	private Reader fetchReader(GetMethod request) throws IOException {
		try {
			// The status code is not checked; the body is returned whatever the status.
			getHttpClient().executeMethod(request);

			// always process request body, even if request failed (such as a 404 error)
			String text = request.getResponseBodyAsString();
			_log.debug("fetch " + request.getURI() + " as " + request.getResponseCharSet() + ": " + text);
			return new StringReader(text);
		} finally {
			// The connection goes back to the pool here, so the body must already be read in full.
			// That is why a StringReader is returned and not a live stream.
			request.releaseConnection();
		}
	}

	private InputStream fetchInputStream(GetMethod request) throws IOException {
		try {
			getHttpClient().executeMethod(request);
			// Copies the whole body into memory because the connection is released in finally,
			// before the caller reads.
			return new ByteArrayInputStream(getBytes(request.getResponseBodyAsStream()));
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one client. The pool allows 10
	 * connections in total and 5 per host.
	 */
	private synchronized HttpClient getHttpClient() {
		if (_httpClient == null) {

			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			connectionManager.getParams().setMaxTotalConnections(10);
			connectionManager.getParams().setDefaultMaxConnectionsPerHost(5);

			_httpClient = new HttpClient(connectionManager);

			if (_proxy != null) {
				try {
					URI proxyUri = URI.create("http://" + _proxy);
					_httpClient.getHostConfiguration().setProxy(proxyUri.getHost(), proxyUri.getPort());
				} catch (IllegalArgumentException e) {
					_log.error("Invalid proxy configuration, '" + _proxy + "' is not <host>:<port> - no proxy used");
				}
			}
		}
		return _httpClient;
	}

	private static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CopyShop.copy(in, out);
		return out.toByteArray();
	}
}
