/*
 * Issues GET requests through one HttpClient with a multi-threaded connection manager. get builds
 * the method, sets redirect handling, adds the caller's headers and one combined Cookie header,
 * runs it and wraps the still-open method in an HttpResponse.
 */
package com.belbelio.libs.http;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Makes HTTP requests with explicitly given cookies; cookies set by responses are not kept.
 * Thread-safe.
 */
public class HttpHelper {

    /**
     * To pass when no cookies are to be sent; get iterates the array and needs a non-null value.
     */
    public static final Cookie[] NO_COOKIES = new Cookie[0];

    private final HttpClient _client = new HttpClient(new MultiThreadedHttpConnectionManager());

    /**
     * GETs the URL sending the cookies and the extra request headers. The caller must close the
     * response.
     */
    public HttpResponse get(URL url, Cookie[] cookies, Map<String, String> headers,
            boolean followRedirects) throws IOException {
        GetMethod method = new GetMethod(url.toExternalForm());
        method.setFollowRedirects(followRedirects);
        method.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            method.addRequestHeader(header.getKey(), header.getValue());
        }
        StringBuffer cookieHeader = new StringBuffer();
        for (Cookie cookie : cookies) {
            // Pairs are separated by "; ", e.g. cookies a=1 and b=2 give "a=1; b=2"; an empty
            // array sets no Cookie header.
            cookieHeader.append(cookieHeader.length() == 0 ? "" : "; ");
            cookieHeader.append(HttpUtil.getHeaderValue(cookie));
        }
        if (cookieHeader.length() > 0) {
            method.setRequestHeader("Cookie", cookieHeader.toString());
        }
        try {
            _client.executeMethod(method);
        } catch (IOException e) {
            // Released here because on failure no HttpResponse exists through which the caller
            // could close it.
            method.releaseConnection();
            throw e;
        }
        return new HttpResponse(method);
    }
}
