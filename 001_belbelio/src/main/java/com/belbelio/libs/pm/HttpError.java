/*
 * Reads the error details a servlet container stores as request attributes when it forwards to an
 * error page, and renders them as a small HTML page. extractFrom is the entry point: it wraps the
 * request only when an exception or a status code attribute is present, and returns null
 * otherwise. Each getter reads its attribute from the wrapped request at call time, so the object
 * holds no copy of the values. Status code and message fall back to defaults, and writeHtml
 * combines code, message, URI and stack trace into one page.
 */
package com.belbelio.libs.pm;

import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.util.Util;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpError {
	/**
	 * Attribute names the servlet specification defines for error dispatches; each fetch method
	 * below reads one of them.
	 */
	public static final String KEY_ERROR_REQUEST_URI =
			"javax.servlet.error.request_uri";
	public static final String KEY_ERROR_EXCEPTION =
			"javax.servlet.error.exception";
	public static final String KEY_STATUS_CODE = "javax.servlet.error.status_code";
	public static final String KEY_ERROR_MESSAGE =
			"javax.servlet.error.message";

	// __________________________________________________________________________
	public static HttpError extractFrom(HttpServletRequest request) {
		// A request carrying only a message or URI attribute is not treated as an error, since
		// isError checks just the exception and the status code.
		return isError(request) ? new HttpError(request) : null;
	}

	// __________________________________________________________________________
	private final HttpServletRequest _request;

	// __________________________________________________________________________
	protected HttpError(HttpServletRequest request) {
		_request = request;
	}

	// __________________________________________________________________________
	public String getRequestUri() {
		return fetchRequestUri(_request);
	}

	// __________________________________________________________________________
	public int getStatusCode() {
		Integer code = fetchStatusCode(_request);
		// An exception forwarded without a status code is reported as 500.
		return code == null ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : code;
	}

	// __________________________________________________________________________
	public String getErrorMessage() {
		String message = fetchErrorMessage(_request);
		// With no message attribute, the text comes from the status code, e.g. 404 gives "Not
		// Found".
		return message == null ? getStatusMessage(getStatusCode()) : message;
	}

	// __________________________________________________________________________
	public Throwable getThrowable() {
		return fetchThrowable(_request);
	}

	// __________________________________________________________________________
	public void writeHtml(Writer out) throws IOException {
		// The message is HTML-escaped here, while the numeric code needs no escaping; the same
		// title string fills both the title element and the heading.
		String title = getStatusCode() + " - " + StringUtils.encodeAsHtml(getErrorMessage());
		String requestUri = getRequestUri();
		out.write(
				"<html>\n" +
				"  <head>\n" +
				"    <title>" + title + "</title>\n" +
				"  </head>\n" +
				"  <body>\n" +
				"    <h1>" + title + "</h1>\n" +
				"    <p>" + (requestUri == null ? null : StringUtils.encodeAsHtml(requestUri)) + "</p>");
		// The stack trace block is written only when an exception attribute is present, and is
		// escaped like the other text values.
		if (getThrowable() != null) {
			out.write("    <pre>" + StringUtils.encodeAsHtml(Util.getStackTrace(getThrowable())) + "</pre>\n");
		}
		out.write(
				"  </body>\n" +
				"</html>\n");
		// The writer is flushed but left open; closing it stays with the caller.
		out.flush();
	}

	// __________________________________________________________________________
	public String toString() {
		return "HttpError [" + getStatusCode() + "] " + getRequestUri();
	}

	// __________________________________________________________________________
	private static boolean isError(HttpServletRequest req) {
		return fetchThrowable(req) != null || fetchStatusCode(req) != null;
	}

	// __________________________________________________________________________
	private static Throwable fetchThrowable(HttpServletRequest request) {
		return (Throwable) request.getAttribute(KEY_ERROR_EXCEPTION);
	}

	// __________________________________________________________________________
	private static Integer fetchStatusCode(HttpServletRequest request) {
		return (Integer) request.getAttribute(KEY_STATUS_CODE);
	}

	// __________________________________________________________________________
	private static String fetchErrorMessage(HttpServletRequest request) {
		return (String) request.getAttribute(KEY_ERROR_MESSAGE);
	}

	// __________________________________________________________________________
	private static String fetchRequestUri(HttpServletRequest request) {
		return (String) request.getAttribute(KEY_ERROR_REQUEST_URI);
	}

	// __________________________________________________________________________
	private static String getStatusMessage(int code) {
		// Codes not listed fall through default into the SC_OK case, so 200 and any other code,
		// e.g. 405, map to an empty string and the page title becomes "405 - ".
		switch (code) {
			default:
			case HttpServletResponse.SC_OK: return "";
			case HttpServletResponse.SC_BAD_REQUEST: return "Bad Request";
			case HttpServletResponse.SC_UNAUTHORIZED: return "Unauthorized";
			case HttpServletResponse.SC_FORBIDDEN: return "Forbidden";
			case HttpServletResponse.SC_NOT_FOUND: return "Not Found";
			case HttpServletResponse.SC_REQUEST_TIMEOUT: return "Request Timeout";
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
		}
	}
}
