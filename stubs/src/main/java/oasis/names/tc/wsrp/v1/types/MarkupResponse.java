/*
 * Stand-in for the OASIS WSRP v1 generated type MarkupResponse,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class MarkupResponse {
    private MarkupContext markupContext;
    private SessionContext sessionContext;

    public MarkupResponse() {
    }

    public MarkupContext getMarkupContext() {
        return markupContext;
    }

    public void setMarkupContext(MarkupContext markupContext) {
        this.markupContext = markupContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }
}
