package com.belbelio.pm.wsrp;

/**
 * Invalid portlet handle error. It may carry the portlet handle involved.
 */
public class InvalidHandleException extends WebserviceException {

    private static final long serialVersionUID = 8864917365400437562L;

    private final String _handle;

    public InvalidHandleException(String message, String handle) {
        super(message);
        _handle = handle;
    }

    public InvalidHandleException(String message) {
        // getHandle returns null for exceptions built with this constructor.
        this(message, null);
    }

    public String getHandle() {
        return _handle;
    }
}
