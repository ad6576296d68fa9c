package com.belbelio.pm.wsrp;

/**
 * Invalid cookie error that carries only a message.
 */
public class InvalidCookieException extends WebserviceException {

    private static final long serialVersionUID = -6158340946213327719L;

    public InvalidCookieException(String message) {
        super(message);
    }
}
