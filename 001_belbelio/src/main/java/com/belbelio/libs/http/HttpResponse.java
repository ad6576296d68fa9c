package com.belbelio.libs.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Response of a request made by HttpHelper. It holds the connection until close is called.
 */
public class HttpResponse {

    private final HttpMethod _method;

    HttpResponse(HttpMethod method) {
        _method = method;
    }

    public int getStatusCode() {
        return _method.getStatusCode();
    }

    /**
     * The first header of that name, or null.
     */
    public String getHeader(String name) {
        Header header = _method.getResponseHeader(name);
        return header == null ? null : header.getValue();
    }

    /**
     * The body; empty if the response has none.
     */
    public InputStream getInputStream() throws IOException {
        InputStream in = _method.getResponseBodyAsStream();
        return in == null ? new ByteArrayInputStream(new byte[0]) : in;
    }

    /**
     * The body decoded with the charset of the content type, ISO-8859-1 if it names none.
     */
    public Reader getReader() throws IOException {
        String charset = HttpUtil.getCharset(getHeader("Content-Type"));
        return new InputStreamReader(getInputStream(), charset == null ? "ISO-8859-1" : charset);
    }

    /**
     * Releases the connection; the body cannot be read afterwards.
     */
    public void close() {
        _method.releaseConnection();
    }
}
