/*
 * Stand-in for the OASIS WSRP v1 generated type InitCookie,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class InitCookie {
    private final RegistrationContext registrationContext;

    public InitCookie(RegistrationContext registrationContext) {
        this.registrationContext = registrationContext;
    }

    public RegistrationContext getRegistrationContext() {
        return registrationContext;
    }
}
