package com.belbelio.libs.tracking;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The requests of one visitor, e.g. of one session, with the visitor's address, browser and
 * login.
 */
public class Track implements Serializable {

    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final long _start;
    private final String _remoteAddress;
    private final String _userAgent;
    private String _login;
    private final List<Request> _requests = new ArrayList<Request>();

    /**
     * Takes address and browser from the request; the request itself is not added.
     */
    public Track(HttpServletRequest request) {
        _start = System.currentTimeMillis();
        _remoteAddress = request.getRemoteAddr();
        _userAgent = request.getHeader("User-Agent");
    }

    public synchronized void addRequest(HttpServletRequest request) {
        _requests.add(new Request(request));
    }

    public synchronized void setLogin(String login) {
        _login = login;
    }

    /**
     * A copy of the requests in the order they were added.
     */
    public synchronized List<Request> getRequests() {
        return new ArrayList<Request>(_requests);
    }

    /**
     * Writes a header of "name: value" lines, an empty line, then one line per request with time,
     * URL and referer separated by tabs ("-" for a missing referer).
     */
    public synchronized void toExternalForm(Writer out) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        out.write("start: " + format.format(new Date(_start)) + "\n");
        out.write("address: " + _remoteAddress + "\n");
        out.write("user-agent: " + _userAgent + "\n");
        out.write("login: " + _login + "\n");
        out.write("\n");
        for (Request request : _requests) {
            out.write(format.format(new Date(request.getTime())) + "\t" + request.getUrl() + "\t"
                    + (request.getReferer() == null ? "-" : request.getReferer()) + "\n");
        }
    }

}
