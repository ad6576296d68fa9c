/*
 * Webservice exception signalling that access was denied, carrying only a message.
 */
package com.belbelio.pm.wsrp;

public class AccessDeniedException extends WebserviceException {

    private static final long serialVersionUID = 4164012401690980073L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
