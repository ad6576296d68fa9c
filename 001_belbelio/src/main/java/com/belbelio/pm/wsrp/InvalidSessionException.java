package com.belbelio.pm.wsrp;

/**
 * Invalid session error. It may carry the session id involved.
 */
public class InvalidSessionException extends WebserviceException {

    private static final long serialVersionUID = -7546630170245521296L;

    private final String _sessionId;

    public InvalidSessionException(String message, String sessionId) {
        super(message);
        _sessionId = sessionId;
    }

    public InvalidSessionException(String message) {
        // getSessionId returns null for exceptions built with this constructor.
        this(message, null);
    }

    public String getSessionId() {
        return _sessionId;
    }
}
