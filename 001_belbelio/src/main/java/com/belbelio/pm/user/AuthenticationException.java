package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

/**
 * Thrown when a login is unknown or its password does not match.
 */
public class AuthenticationException extends PortalException {

    private static final long serialVersionUID = 4263018861529507301L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
