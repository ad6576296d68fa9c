/*
 * Exception for a request the portal rejects, carrying only a message.
 */
package com.belbelio.pm;

public class InvalidRequestException extends PortalException {
    public InvalidRequestException(String message) {
        super(message);
    }
}
