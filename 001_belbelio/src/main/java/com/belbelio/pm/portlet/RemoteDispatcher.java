/*
 * Dispatches portlet requests to web applications on other servers over HTTP. Each dispatch wraps
 * a new HttpClient around one shared multi-threaded connection manager, so the pool size and
 * timeouts set here apply to every remote call.
 */
package com.belbelio.pm.portlet;

import java.net.MalformedURLException;
import java.net.URL;

import javax.portlet.UnavailableException;
import javax.servlet.RequestDispatcher;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class RemoteDispatcher extends AbstractPortletDispatcher {

	/**
	 * Shared by every RemoteRequestDispatcher this class creates, so they all draw on one
	 * connection pool.
	 */
	private final MultiThreadedHttpConnectionManager _connectionManager =
        new MultiThreadedHttpConnectionManager();

    public RemoteDispatcher() {
        // Gives the same default as ProxyPortletContainer, which overwrites it in
        // afterPropertiesSet.
        setMaxConnections(10);
    }

    /**
     * The per-host limit equals the total, so one remote host may use the whole pool.
     */
    public void setMaxConnections(int max) {
        _connectionManager.getParams().setMaxTotalConnections(max);
        _connectionManager.getParams().setDefaultMaxConnectionsPerHost(max);
    }

	/** In seconds, like the other timeouts of ProxyPortletContainer; httpclient takes milliseconds. */
	public void setConnectionTimeout(int timeout) {
		// For example, 10 seconds becomes 10000 milliseconds.
		_connectionManager.getParams().setConnectionTimeout(timeout * 1000);
	}

	/** In seconds. */
	public void setTimeout(int timeout) {
		_connectionManager.getParams().setSoTimeout(timeout * 1000);
	}

	/**
	 * This dispatcher reports no initialization failure.
	 */
	public Exception getInitException() {
		return null;
	}

	@Override
	protected RequestDispatcher getRequestDispatcher(String contextUrl,
			String servletPath, String originContextPath) throws UnavailableException {
		try {
			return new RemoteRequestDispatcher(
					new HttpClient(_connectionManager),
					new URL(contextUrl),
					servletPath);
		} catch (MalformedURLException e) {
			throw new UnavailableException("Illegal remote URL: " + contextUrl);
		}
	}
}
