/*
 * Thrown by WSRPService when the remote service cannot be created from its WSDL URL.
 */
package com.belbelio.pm.wsrp;

public class WebserviceUnavailableException extends WebserviceException {
    private static final long serialVersionUID = -263542218577308128L;

    public WebserviceUnavailableException(String message) {
        super(message);
    }
}
