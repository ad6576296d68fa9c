/*
 * Wraps a servlet response so that its body is written through a StreamWriterPair over the real
 * output stream in a chosen encoding. Text content types that carry no charset get that encoding
 * added as one, and the resulting type is kept for getContentType. An error passed at construction
 * sets the status at once and is reported by isError.
 */
package com.belbelio.pm.util;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.MimeTypePattern;
import com.belbelio.pm.portlet.request.StreamWriterPair;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpResponse extends HttpServletResponseWrapper {
    private static final MimeTypePattern MIME_TYPE_TEXT =
            new MimeTypePattern("text/*");

    private final StreamWriterPair _pair;
    private final boolean _isError;

    /**
     * Contains copy of the content type as passed to the wrapped response,
     * including the charset parameter.
     */
    private String _contentType;

    public static boolean isText(String mimeType) {
        return MIME_TYPE_TEXT.matches(mimeType);
    }

    public HttpResponse(HttpServletResponse response, String encoding,
            HttpError error) throws IOException {
        super(response);
        // The wrapped response's output stream is obtained here, so under servlet rules its
        // getWriter can no longer be used; all output goes through the pair.
        _pair = new StreamWriterPair(response.getOutputStream(), encoding);
        _isError = error != null;
        if (_isError) {
            setStatus(error.getStatusCode(), error.getErrorMessage());
        }
    }


    public void setContentType(String contentType) {
        // Example: with encoding UTF-8, "text/html" becomes "text/html; charset=UTF-8", while
        // "image/png" and "text/plain; charset=ISO-8859-1" pass unchanged.
        if (isText(contentType) && contentType.indexOf("charset=") == -1) {
            contentType = contentType + "; charset=" + _pair.getEncoding();
        }
        _contentType = contentType;
        super.setContentType(contentType);
    }


    public String getContentType() {
        // Returns null until setContentType has been called on this wrapper.
        return _contentType;
    }


    public ServletOutputStream getOutputStream() {
        return _pair.getOutputStream();
    }

    public ServletOutputStream getOutputStreamInternal() {
        return _pair.getOutputStreamInternal();
    }


    public PrintWriter getWriter() {
        return _pair.getWriter();
    }

    public PrintWriter getWriterInternal() {
        return _pair.getWriterInternal();
    }


    public void flushBuffer() throws IOException {
        _pair.flush();
    }


    public boolean isError() {
        return _isError;
    }
}
