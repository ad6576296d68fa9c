/*
 * Stand-in for the OASIS WSRP v1 generated type ReleaseSessions,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class ReleaseSessions {
    private final RegistrationContext registrationContext;
    private final String[] sessionIDs;

    public ReleaseSessions(RegistrationContext registrationContext, String[] sessionIDs) {
        this.registrationContext = registrationContext;
        this.sessionIDs = sessionIDs;
    }

    public RegistrationContext getRegistrationContext() {
        return registrationContext;
    }

    public String[] getSessionIDs() {
        return sessionIDs;
    }
}
