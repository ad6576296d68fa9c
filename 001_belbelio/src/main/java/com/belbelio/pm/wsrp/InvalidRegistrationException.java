package com.belbelio.pm.wsrp;

/**
 * Invalid registration error. It may carry the registration handle involved.
 */
public class InvalidRegistrationException extends WebserviceException {

    private static final long serialVersionUID = 3398455260129880513L;

    private final String _handle;

    public InvalidRegistrationException(String message, String handle) {
        super(message);
        _handle = handle;
    }

    public InvalidRegistrationException(String message) {
        // getHandle returns null for exceptions built with this constructor.
        this(message, null);
    }

    public String getHandle() {
        return _handle;
    }
}
