package com.belbelio.pm.wsrp;

/**
 * Portlet state change required error that carries only a message.
 */
public class PortletStateChangeRequiredException extends WebserviceException {

    private static final long serialVersionUID = 1994275408617738132L;

    public PortletStateChangeRequiredException(String message) {
        super(message);
    }
}
