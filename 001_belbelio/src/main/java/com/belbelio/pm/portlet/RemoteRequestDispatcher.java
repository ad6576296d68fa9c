/*
 * Replays a local servlet request as a GET or POST over HttpClient against one remote dispatching
 * URL. Forwarding copies back the status, headers and body; including copies back only the body.
 * doExecute looks up the remote session id kept for the context URL in a map inside the local
 * HttpSession. It then builds the method through getPreparedMethod, seeds the client's cookie
 * state, executes, and stores any JSESSIONID found afterwards. A status of 400 or more releases
 * the connection and throws PortletContainerException; any other method is returned, and the
 * caller must call releaseConnection.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.Factory;
import com.belbelio.pm.HostConfig;
import com.belbelio.pm.InvalidRequestException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RequestDispatcher for fetching remote content via HTTP requests.
 * <p>
 * The remote session id is kept per remote context in the local session.
 * Request headers and include headers are set for the new request.
 */
class RemoteRequestDispatcher implements RequestDispatcher {

    private static Log _log = LogFactory.getLog(RemoteRequestDispatcher.class); 

    private static final String COOKIE_NAME_SESSIONID = "JSESSIONID";
    private static final String HEADER_SESSIONID_PREFIX = COOKIE_NAME_SESSIONID + "=";
    /**
     * Matches "JSESSIONID=" at the start of the value or after a semicolon, with optional
     * whitespace before it. For example, "a=1; JSESSIONID=x" matches, while "XJSESSIONID=x" does
     * not, because something other than whitespace precedes the name.
     */
    private static final Pattern HEADER_SESSIONID = Pattern.compile("(^|;)\\s*" + HEADER_SESSIONID_PREFIX);
    private static final String REQUEST_HEADER_COOKIE = "Cookie";
	private static final String RESPONSE_HEADER_COOKIE = "Set-Cookie";
	private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    
    /**
     * Session attribute, keyed by this class name, that holds the map from context URL to remote
     * session id.
     */
    private static final String SESSION_KEY_REMOTE_SESSION_MAP =
        RemoteRequestDispatcher.class.getName() + ".remoteSessionMap";
    
    /**
     * These headers are not passed on; Accept-Language is set again in getPreparedMethod from the
     * host's valid locale, and the client sets the Content-Length of the rebuilt form body.
     */
    private static final Collection<String> SUPPRESSED_REQUEST_HEADERS =
    	Arrays.asList(new String[] {
    			"Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language",
    			"Keep-Alive", "Connection", "Content-Length"
    	});
	
    private final HttpClient _client;
    /**
     * Key into the session map, and the host and cookie path of the remote session cookie.
     */
    private final URL _contextURL;

    /**
     * Target of every GET and POST this dispatcher creates.
     */
    private final URL _remoteDispatchingUrl;
    
    /**
     * Each value of a multi-valued header is added as its own request header, so all values reach
     * the remote side. The name check uses List.contains, which compares case-sensitively, so only
     * names spelled exactly as in SUPPRESSED_REQUEST_HEADERS are dropped.
     */
    private static void copyRequestHeaders(HttpServletRequest req, HttpMethod method) {
    	Enumeration<?> e = req.getHeaderNames();
    	while (e.hasMoreElements()) {
    		String name = (String) e.nextElement();
    		if (SUPPRESSED_REQUEST_HEADERS.contains(name)) {
    			continue;
    		}
			for (Enumeration<?> h = req.getHeaders(name); h.hasMoreElements(); ) {
    			String value = (String) h.nextElement();
    			// The local session cookie is not forwarded, because doExecute sends the remote
    			// session id through the client state. A Cookie value that holds "JSESSIONID=",
    			// first or after other cookies, is skipped with the cookies it holds.
    			if (REQUEST_HEADER_COOKIE.equals(name) && HEADER_SESSIONID.matcher(value).find()) {
    				continue;
    			}
    			method.addRequestHeader(name, value);
    		}
    	}
    }
	
	/**
	 * Copies both headers and trailers, leaving out Set-Cookie; remote cookies stay in the client
	 * state, and doExecute reads them from there.
	 */
	private static void copyResponseHeaders(HttpMethod method, HttpServletResponse res) {
        Header[] headers = method.getResponseHeaders();
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
			if (!RESPONSE_HEADER_COOKIE.equals(header.getName())) {
                res.addHeader(header.getName(), header.getValue());
			}
        }
    	headers = method.getResponseFooters();
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
			if (!RESPONSE_HEADER_COOKIE.equals(header.getName())) {
				res.addHeader(header.getName(), header.getValue());
			}
        }
	}
	
	/**
	 * Returns null when the session has no map yet or the map has no entry for the key.
	 */
	private static String getRemoteSessionId(
			HttpSession session, Object remoteContextKey)
	{
        Map<Object, String> remoteSessionIds = getRemoteSessionMap(session);
        return remoteSessionIds == null ? null : remoteSessionIds.get(remoteContextKey);
	}

    /**
     * The map is created and stored on the first id; later puts change that same map object in
     * place without calling setAttribute again.
     */
    @SuppressWarnings("unchecked")
    private static void updateRemoteSessionMap(HttpSession session, Object remoteContextKey, String remoteSessionId) {
        Map<Object, String> remoteSessionIds = getRemoteSessionMap(session);
        if (remoteSessionIds == null) {
            remoteSessionIds = new HashMap<Object, String>();
            session.setAttribute(SESSION_KEY_REMOTE_SESSION_MAP, remoteSessionIds);
        }
        remoteSessionIds.put(remoteContextKey, remoteSessionId);
    }
    
    private static Map<Object, String> getRemoteSessionMap(HttpSession session) {
    	return (Map<Object, String>) session.getAttribute(SESSION_KEY_REMOTE_SESSION_MAP);
    }

	/**
	 * Returns the value of the first JSESSIONID cookie among all cookies in the client state,
	 * whatever its domain or path, or null if there is none.
	 */
	private static String getSessionId(Cookie[] cookies) throws HttpException {
		if (cookies != null) {
	        for (int i = 0; i < cookies.length; i++) {
				if (COOKIE_NAME_SESSIONID.equals(cookies[i].getName())) {
	        		return cookies[i].getValue();
	        	}
	        }
		}
		return null;
	}

	/**
	 * Each value from RemoteInvocationRequest becomes one header with this fixed name;
	 * RemoteInvocationRequest defines their format.
	 */
	private static void addRequestAttributes(HttpServletRequest req, HttpMethod method) {
		String[] values = RemoteInvocationRequest.getRequestAttributeHeaderValues(req);
		for (int i = 0; i < values.length; i++) {
			method.addRequestHeader("javax.servlet.ServletRequest.attribute", values[i]);
		}
	}
	
	/**
	 * The header names follow the servlet include attributes. request_uri is only the path of the
	 * full request URL, so the query string travels separately.
	 */
	private static void addIncludeRequestHeaders(HttpServletRequest req, HttpMethod method) throws MalformedURLException {
		method.addRequestHeader("javax.servlet.include.request_uri",
			new URL(req.getRequestURL().toString()).getPath());
		method.addRequestHeader("javax.servlet.include.context_path", req.getContextPath());
		method.addRequestHeader("javax.servlet.include.servlet_path", req.getServletPath());
		method.addRequestHeader("javax.servlet.include.path_info", req.getPathInfo());
		method.addRequestHeader("javax.servlet.include.query_string", req.getQueryString());
	}
	
	/**
	 * Flattens name→String[] into one pair per value. For example, {a:[1,2], b:[3]} gives a=1,
	 * a=2, b=3, in the map's iteration order.
	 */
	private static NameValuePair[] convertParameters(Map<?, ?> map) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Iterator<?> i = map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
        	String[] value = (String[]) entry.getValue();
			for (int j = 0; j < value.length; j++) {
				list.add(new NameValuePair((String) entry.getKey(), value[j]));
			}
		}
		return list.toArray(new NameValuePair[list.size()]);
	}
	
    /**
     * Creates a new instance using the specified http client.
     *
     * @param httpClient		HttpClient to use
     * @param remoteServletUrl	URL of the remote portlet servlet to use
     * @param servletPath		Servlet Path of the remote dispatcher servlet within the remote portlet webapp
     */
    public RemoteRequestDispatcher(
    		HttpClient httpClient, URL remoteServletUrl, String servletPath) throws MalformedURLException
    {
    	_client = httpClient;
    	_contextURL = remoteServletUrl;
        _remoteDispatchingUrl = new URL(remoteServletUrl, remoteServletUrl.getPath() + servletPath);
    }
    
	public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if (req instanceof HttpServletRequest) {
			_log.info("forward: " + ((HttpServletRequest) req).getRequestURI() + " to: " + _remoteDispatchingUrl);
			// doExecute has already thrown for statuses of 400 or more, so a method that returns
			// here has a lower status.
			HttpMethod method = doExecute((HttpServletRequest) req, res.getContentType());
			try {
				((HttpServletResponse) res).setStatus(method.getStatusCode());
				copyResponseHeaders(method, (HttpServletResponse) res);
				// The remote server makes a redirect to the page absolute with its own host, while
				// the page is this portal's.
				Header location = method.getResponseHeader("Location");
				if (location != null) {
					((HttpServletResponse) res).setHeader("Location", new URL(location.getValue()).getFile());
				}
				IOUtils.copy(method.getResponseBodyAsStream(), res.getOutputStream());
			}
			finally {
				// Runs even when copying the body fails, so the connection always goes back to the
				// client.
				method.releaseConnection();
			}
		}
		else {
			throw new ServletException("Unsupported request type - no HTTP");
		}
	}

	public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        if (req instanceof HttpServletRequest) {
			_log.info("include: " + ((HttpServletRequest) req).getRequestURI() + " from: " + _remoteDispatchingUrl);
			HttpMethod method = doExecute((HttpServletRequest) req, res.getContentType());
			try {
				// Only a 200 body is written; a 3xx or 204 that passes doExecute is logged with
				// its body, and nothing is written.
				if (method.getStatusCode() == HttpServletResponse.SC_OK) {
					IOUtils.copy(method.getResponseBodyAsStream(), res.getOutputStream());
				}
				else {
					_log.error("include failed: " + method.getResponseBodyAsString());
				}
			}
			finally {
				method.releaseConnection();
			}
        }
        else {
        	throw new ServletException("Unsupported request type - no HTTP");
        }
    }

	private HttpMethod doExecute(HttpServletRequest req, String contentType) throws URIException, IOException, HttpException, PortletContainerException {
		// Creates the local session if needed, so the remote id has somewhere to be stored.
		HttpSession session = req.getSession(true);
		// Keyed by _contextURL, so dispatchers with the same context URL share one remote session.
		String remoteSessionId = getRemoteSessionId(session, _contextURL);
		_log.debug("remote session known: " + (remoteSessionId != null) + "@" + _contextURL);
		HttpMethod method = getPreparedMethod(req, remoteSessionId, contentType);
		// Puts the known remote session id into the client state for the remote host and path
		// before the call. A context at the root has the cookie path "/", as the remote server
		// sets it, so a new session cookie of the response replaces this one.
		_client.getState().addCookie(new Cookie(
				_contextURL.getHost(), COOKIE_NAME_SESSIONID, remoteSessionId,
				_contextURL.getPath().length() == 0 ? "/" : _contextURL.getPath(), null, false));
		_log.debug("execute: " + method.getName() + " " + method.getURI());
		_client.executeMethod(method);
		// After the call, the state holds either the cookie added above or one the response set,
		// so the stored id follows any new remote session.
		remoteSessionId = getSessionId(_client.getState().getCookies());
		if (remoteSessionId != null) {
			updateRemoteSessionMap(session, _contextURL, remoteSessionId);
		}
		_log.debug(method.getName() + " " + method.getURI() + ": " + method.getStatusLine() + ", remote session: " + (remoteSessionId != null));
		// The method is released here, and the caller never receives it.
		if (method.getStatusCode() >= HttpServletResponse.SC_BAD_REQUEST) {
			method.releaseConnection();
			throw new PortletContainerException(method.getStatusText());
		}
		return method;
	}

	private HttpMethod getPreparedMethod(HttpServletRequest req, String remoteSessionId, String contentType)
		throws IOException
	{
		// Any method other than GET or POST throws IllegalArgumentException.
		HttpMethod method = createMethod(req.getMethod());
        method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Redirects are not followed, so forward can pass the 3xx on with a rewritten Location.
		method.setFollowRedirects(false);
		copyRequestHeaders(req, method);
		addRequestAttributes(req, method);
		addIncludeRequestHeaders(req, method);
		if (contentType != null) {
			method.addRequestHeader("javax.servlet.include.content_type", contentType);
		}
		try {
			// Sends only the language. A locale of de_CH yields "de". The incoming Accept-Language
			// was suppressed, so this is the only one sent.
			method.addRequestHeader(ACCEPT_LANGUAGE_HEADER, getValidLocale(req).getLanguage());
		}
		catch (InvalidRequestException e) {
			/* no valid locale available, send no Accept-Language header */
		}
		if (method instanceof PostMethod) {
			((PostMethod) method).setRequestBody(convertParameters(req.getParameterMap()));
		}
		else {
			// GET passes the raw query string on unchanged.
			method.setQueryString(req.getQueryString());
		}
		return method;
	}

	/**
	 * Hands the request's locales, in preference order, to the host context, which picks one or
	 * throws InvalidRequestException.
	 */
	private static Locale getValidLocale(HttpServletRequest req) throws IOException, InvalidRequestException {
		HostConfig hostConfig = Factory.getHostConfig(req.getSession().getServletContext());
		return hostConfig.getHostContext(req).getValidLocale(Collections.list(req.getLocales()));
	}
	
	private HttpMethod createMethod(String methodName) {
		if ("GET".equals(methodName)) {
			return new GetMethod(_remoteDispatchingUrl.toExternalForm());
		}
		else if ("POST".equals(methodName)) {
			return new PostMethod(_remoteDispatchingUrl.toExternalForm());
		}
		else {
			throw new IllegalArgumentException("Unsupported method: " + methodName);	
		}
	}
    
}
