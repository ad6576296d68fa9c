/*
 * A ServletException for portal errors. Its cause-taking constructors make sure the cause is also
 * reachable through getCause.
 */
package com.belbelio.pm;

import javax.servlet.ServletException;

public class PortalException extends ServletException {
    private static final long serialVersionUID = 8082411234161142495L;

    public PortalException(String message, Throwable cause) {
        super(message, cause);
        // If the superclass did not record the cause, initCause sets it. initCause throws
        // IllegalStateException when a cause is already set, and that exception is ignored.
        if (getCause() == null) {
            try {
                initCause(cause);
            } catch (IllegalStateException e) {
                // cause was already initialized
            }
        }
    }

    public PortalException(Throwable cause) {
        super(cause);
        if (getCause() == null) {
            try {
                initCause(cause);
            } catch (IllegalStateException e) {
                // cause was already initialized
            }
        }
    }

    public PortalException(String message) {
        super(message);
    }

    public PortalException() {
        super();
    }

}
