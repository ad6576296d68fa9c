package com.belbelio.pm.wsrp;

/**
 * Invalid user category error that carries only a message.
 */
public class InvalidUserCategoryException extends WebserviceException {

    private static final long serialVersionUID = 7720635187041163365L;

    public InvalidUserCategoryException(String message) {
        super(message);
    }
}
