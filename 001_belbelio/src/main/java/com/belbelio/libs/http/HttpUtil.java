package com.belbelio.libs.http;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for requests, responses, content types and cookies.
 */
public class HttpUtil {

    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    private HttpUtil() {
    }

    /**
     * The request URI without the context path, still URL-encoded, e.g. "/a/b%2Fc.html".
     */
    public static String getRequestedPath(HttpServletRequest request) {
        // path parameters such as ";jsessionid=..." are no part of the path
        return request.getRequestURI().substring(request.getContextPath().length())
                .replaceAll(";[^/]*", "");
    }

    public static String getScheme(boolean secure) {
        return secure ? SCHEME_HTTPS : SCHEME_HTTP;
    }

    public static boolean isSecure(String scheme) {
        return SCHEME_HTTPS.equalsIgnoreCase(scheme);
    }

    public static int getDefaultPort(boolean secure) {
        return secure ? 443 : 80;
    }

    /**
     * The host the client addressed, taken from the Host header if it has one.
     */
    public static String getServerName(HttpServletRequest request) {
        return request.getServerName();
    }

    public static int getServerPort(HttpServletRequest request) {
        return request.getServerPort();
    }

    /**
     * Redirects with the session id encoded into the URL if the session needs it.
     */
    public static void sendRedirect(HttpServletResponse response, String url) throws IOException {
        response.sendRedirect(response.encodeRedirectURL(url));
    }

    /**
     * The content type without its parameters, e.g. "text/html" for "text/html; charset=UTF-8";
     * "" for null.
     */
    public static String getMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int index = contentType.indexOf(';');
        return (index == -1 ? contentType : contentType.substring(0, index)).trim();
    }

    /**
     * The charset parameter of the content type, unquoted; null if there is none.
     */
    public static String getCharset(String contentType) {
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String param = params[i].trim();
                if (param.toLowerCase().startsWith("charset=")) {
                    return param.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return null;
    }

    /**
     * Parses "name=value"; attributes after a ';' are ignored.
     */
    public static Cookie parseCookie(String cookie) {
        int end = cookie.indexOf(';');
        String pair = end == -1 ? cookie : cookie.substring(0, end);
        int index = pair.indexOf('=');
        return index == -1
                ? new Cookie(pair.trim(), "")
                : new Cookie(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
    }

    /**
     * The cookie as sent in a Cookie request header: "name=value".
     */
    public static String getHeaderValue(Cookie cookie) {
        return cookie.getName() + "=" + cookie.getValue();
    }

    /**
     * URL-encoded "name=value" pairs joined by '&', without a leading '?'.
     */
    public static String asQueryString(Map<String, String> params) {
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> param : params.entrySet()) {
            requestParams.set(param.getKey(), param.getValue());
        }
        return requestParams.asString(false);
    }
}
