/*
 * Webservice exception signalling inconsistent request parameters, carrying only a message.
 */
package com.belbelio.pm.wsrp;

public class InconsistentParametersException extends WebserviceException {

    private static final long serialVersionUID = -3778483210800435035L;

    public InconsistentParametersException(String message) {
        super(message);
    }
}
