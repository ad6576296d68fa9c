package com.belbelio.libs.tracking;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * One tracked request: when, which URL (with query) and the referring page.
 */
public class Request implements Serializable {

    private final long _time;
    private final String _url;
    private final String _referer;

    public Request(HttpServletRequest request) {
        _time = System.currentTimeMillis();
        String query = request.getQueryString();
        _url = request.getRequestURI() + (query == null ? "" : "?" + query);
        _referer = request.getHeader("Referer");
    }

    public long getTime() {
        return _time;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Null if the browser sent none.
     */
    public String getReferer() {
        return _referer;
    }

}
