/*
 * Servlet filter that tags each request with a random id in the log4j nested diagnostic context
 * and logs details before passing the request down the chain. The amount logged depends on the
 * debugLevel init parameter, which is read on every check and defaults to 1. Level 0 logs the URI
 * and session id, level 1 adds timestamps and the duration around the chain, level 2 adds
 * parameters with the password masked, and level 3 adds headers. Nothing is logged unless the
 * logger is debug-enabled. The id is also stored on the request through RequestUtil.
 */
package com.belbelio.pm;

import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class DebugFilter extends AbstractPortalFilter {
	public static final String PARAM_DEBUG_LEVEL = "debugLevel";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	private static Logger _log = Logger.getLogger(DebugFilter.class);
	private static Random _random = new Random();

	protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
	throws IOException, ServletException {
		String id = createRequestId();
		// Pushed before any logging so every line for this request carries the id; the finally
		// block pops it even when the chain throws.
		NDC.push(id);
		RequestUtil.setRequestId(req, id);
		_log.debug("received request: " + id);
		debugBasic(req);
		debugParams(req);
		debugHeaders(req);
		try {
			doChain(req, res, chain);
			_log.debug("finished request: " + id);
		} finally {
			NDC.pop();
		}
	}

	private void doChain(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
	throws IOException, ServletException {
		// Timing wraps only the downstream chain, so the duration excludes this filter's own
		// parameter and header logging.
		if (isDebugLevel(1)) {
			long before = DebugFilter.now();
			_log.debug("time: " + DebugFilter.format(before));
			chain.doFilter(req, res);
			long after = DebugFilter.now();
			long duration = after - before;
			_log.debug("time: " + DebugFilter.format(after) + " (" + duration + " ms)");
		} else {
			chain.doFilter(req, res);
		}
	}

	private void debugBasic(HttpServletRequest req) {
		if (isDebugLevel(0)) {
			_log.debug("request uri: " + req.getRequestURI());
			_log.debug("session id: " + getSessionId(req));
		}
	}

	private void debugParams(HttpServletRequest req) throws UnsupportedEncodingException {
		if (isDebugLevel(2)) {
			// The encoding has to be set before the first parameter read for it to affect
			// decoding. If earlier code has already read parameters, it has no effect.
			req.setCharacterEncoding(getOutputEncoding());
			Enumeration names = req.getParameterNames();
			while(names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String[] values = req.getParameterValues(name);
				// password values are masked
				Object shown = AuthenticationFilter.PARAM_PASSWORD.equals(name) ? (Object) "***" : Arrays.asList(values);
				_log.debug("{param} " + name + ": " + shown);
			}
		}
	}

	private void debugHeaders(HttpServletRequest req) {
		if (isDebugLevel(3)) {
			Enumeration names = req.getHeaderNames();
			while(names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String value = req.getHeader(name);
				_log.debug("{header} " + name + ": " + value);
			}
		}
	}

	private boolean isDebugLevel(int level) {
		return _log.isDebugEnabled() && getDebugLevel() >= level;
	}

	private int getDebugLevel() {
		return getInitParam(PARAM_DEBUG_LEVEL, 1);
	}

	private int getInitParam(String name, int defaultValue) {
		String value = getFilterConfig().getInitParameter(name);
		// A non-numeric init value throws NumberFormatException on each isDebugLevel call.
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}

	private static String getSessionId(HttpServletRequest req) {
		// Passing false means logging never creates a session; without an existing session it
		// prints "none".
		HttpSession session = req.getSession(false);
		return (session == null) ? "none" : session.getId();
	}

	private static String createRequestId() {
		return String.valueOf(getRandomIntBetween(100, 1000));
	}

	private static int getRandomIntBetween(int min, int max) {
		// nextInt(900) yields 0 to 899, so for 100 and 1000 the id is 100 to 999; ids can repeat
		// across concurrent requests.
		return min + _random.nextInt(max - min);
	}

	// SimpleDateFormat is not thread-safe and DATE_FORMAT is shared by all requests.
	private static synchronized String format(long stamp) {
		return DATE_FORMAT.format(new Date(stamp));
	}

	private static long now() {
		return System.currentTimeMillis();
	}
}
