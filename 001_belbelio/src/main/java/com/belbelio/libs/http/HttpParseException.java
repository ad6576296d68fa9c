package com.belbelio.libs.http;

/**
 * Thrown when the parameters or the body of an HTTP request cannot be parsed.
 */
public class HttpParseException extends Exception {

    public HttpParseException(Throwable cause) {
        super(cause);
    }
}
