/*
 * Exception for a document path that cannot be found; both constructors build the message from the
 * path, one also keeping the cause.
 */
package com.belbelio.pm;

public class DocumentNotFoundException extends PortalException {
    public DocumentNotFoundException(String path) {
        super(getMessage(path));
    }

    public DocumentNotFoundException(String path, Throwable cause) {
        super(getMessage(path), cause);
    }

    private static String getMessage(String path) {
        return "cannot find document: " + path;
    }
}
