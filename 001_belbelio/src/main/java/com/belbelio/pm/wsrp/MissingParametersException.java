package com.belbelio.pm.wsrp;

/**
 * Missing parameters error that carries only a message.
 */
public class MissingParametersException extends WebserviceException {

    private static final long serialVersionUID = -2041817623475529940L;

    public MissingParametersException(String message) {
        super(message);
    }
}
