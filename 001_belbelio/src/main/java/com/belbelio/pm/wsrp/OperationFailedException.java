package com.belbelio.pm.wsrp;

/**
 * Operation failed error that carries only a message.
 */
public class OperationFailedException extends WebserviceException {

    private static final long serialVersionUID = 5316284750136452871L;

    public OperationFailedException(String message) {
        super(message);
    }
}
