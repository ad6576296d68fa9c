/*
 * Reads the error attributes that a servlet container sets on a request forwarded to an error
 * page, and exposes them as status code, message, request URI and throwable. It can also render
 * them as a small HTML page. extractFrom gives an instance only when an exception or status code
 * attribute is present. Each getter reads the request attribute again on every call, so the object
 * keeps no copy and reflects later changes to the request. A missing status falls back to 500, and
 * a missing message falls back to a fixed phrase for that status.
 */
package com.belbelio.pm.util;

import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.util.Util;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpError {

    private static final String KEY_ERROR_REQUEST_URI =
        "javax.servlet.error.request_uri";

    private static final String KEY_ERROR_EXCEPTION =
        "javax.servlet.error.exception";

    private static final String KEY_STATUS_CODE =
        "javax.servlet.error.status_code";

    private static final String KEY_ERROR_MESSAGE =
        "javax.servlet.error.message";

    private final HttpServletRequest _request;

    /**
     * Returns null for a request without error attributes, so callers must check before using the
     * result.
     */
    public static HttpError extractFrom(HttpServletRequest req) {
        return isError(req) ? new HttpError(req) : null;
    }

    private HttpError(HttpServletRequest req) {
        _request = req;
    }

    public String getRequestUri() {
        return fetchRequestUri(_request);
    }

    public int getStatusCode() {
        Integer statusCode = fetchStatusCode(_request);
        // The status attribute can be absent when only an exception was set, and that case is
        // reported as 500.
        return statusCode == null ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : statusCode.intValue();
    }

    public String getErrorMessage() {
        String errorMessage = fetchErrorMessage(_request);
        // Falls back to the status phrase, so 404 gives "Not Found", while an unlisted code such
        // as 418 gives an empty string.
        return errorMessage == null ? getStatusMessage(getStatusCode()) : errorMessage;
    }

    public Throwable getThrowable() {
        return fetchThrowable(_request);
    }

    public void writeHtml(PrintWriter out) {
        // The title uses the status phrase rather than getErrorMessage, so a container-supplied
        // message does not appear in the page; status 404 gives "404 - Not Found".
        String title = new StringBuffer()
                .append(getStatusCode())
                .append(" - ")
                .append(StringUtils.encodeAsHtml(getStatusMessage(getStatusCode())))
                .toString();
        String requestUri = getRequestUri();
        // The URI is HTML-encoded before insertion, and a null URI is appended by StringBuffer as
        // the text "null".
        out.println(
            new StringBuffer()
                .append("<html>\n")
                .append("  <head>\n")
                .append("    <title>")
                .append(title)
                .append("</title>\n")
                .append("  </head>\n")
                .append("  <body>\n")
                .append("    <h1>")
                .append(title)
                .append("</h1>\n")
                .append("    <p>")
                .append(requestUri == null ? null : StringUtils.encodeAsHtml(requestUri))
                .append("</p>")
                .toString()
        );
        // The preformatted stack trace block is written only when an exception attribute exists,
        // and it is encoded like the URI.
        if (getThrowable() != null) {
            out.println(
                new StringBuffer()
                    .append("    <pre>")
                    .append(StringUtils.encodeAsHtml(Util.getStackTrace(getThrowable())))
                    .append("</pre>\n")
                    .toString()
            );
        }
        out.println("  </body>\n</html>\n");
        out.flush();
    }

    public String toString() {
        return new StringBuffer()
                .append("HttpError [")
                .append(getStatusCode())
                .append("] ")
                .append(getRequestUri())
                .toString();
    }

    private static boolean isError(HttpServletRequest req) {
        // Either attribute alone is enough to mark the request as an error.
        return fetchThrowable(req) != null || fetchStatusCode(req) != null;
    }

    private static Throwable fetchThrowable(HttpServletRequest request) {
        // The casts expect the types the container stores, and any other type in the attribute
        // throws ClassCastException.
        return (Throwable) request.getAttribute(KEY_ERROR_EXCEPTION);
    }

    private static Integer fetchStatusCode(HttpServletRequest request) {
        return (Integer) request.getAttribute(KEY_STATUS_CODE);
    }

    private static String fetchErrorMessage(HttpServletRequest request) {
        return (String) request.getAttribute(KEY_ERROR_MESSAGE);
    }

    private static String fetchRequestUri(HttpServletRequest request) {
        return (String) request.getAttribute(KEY_ERROR_REQUEST_URI);
    }

    private static String getStatusMessage(int statusCode) {
        // Covers six codes, and any other returns an empty string, so status 503 yields the title
        // "503 - ".
        switch (statusCode) {
        case HttpServletResponse.SC_BAD_REQUEST:
            return "Bad Request";
        case HttpServletResponse.SC_UNAUTHORIZED:
            return "Unauthorized";
        case HttpServletResponse.SC_FORBIDDEN:
            return "Forbidden";
        case HttpServletResponse.SC_NOT_FOUND:
            return "Not Found";
        case HttpServletResponse.SC_REQUEST_TIMEOUT:
            return "Request Timeout";
        case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
            return "Internal Server Error";
        default:
            return "";
        }
    }

}
