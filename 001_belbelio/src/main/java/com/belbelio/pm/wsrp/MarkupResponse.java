/*
 * Pairs a producer's markup with the session context it reported. The package-private constructor
 * converts a WSRP response and maps a missing session context to null. Only the session can change
 * afterwards, through setSession.
 */
package com.belbelio.pm.wsrp;

/**
 * Markup returned by a producer, with the session the producer reported (null if none).
 */
public class MarkupResponse {
    private final MarkupContext _markup;
    private SessionContext _session;

    public MarkupResponse(MarkupContext markup, SessionContext session) {
        _markup = markup;
        _session = session;
    }

    MarkupResponse(oasis.names.tc.wsrp.v1.types.MarkupResponse wsrpType) {
        this(new MarkupContext(wsrpType.getMarkupContext()),
            wsrpType.getSessionContext() == null
                ? null
                : new SessionContext(wsrpType.getSessionContext()));
    }

    public MarkupContext getMarkup() {
        return _markup;
    }

    public SessionContext getSession() {
        return _session;
    }

    public void setSession(SessionContext session) {
        _session = session;
    }
}
