/*
 * Stand-in for the OASIS WSRP v1 generated type GetServiceDescription,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class GetServiceDescription {
    private final RegistrationContext registrationContext;
    private final String[] desiredLocales;

    public GetServiceDescription(RegistrationContext registrationContext, String[] desiredLocales) {
        this.registrationContext = registrationContext;
        this.desiredLocales = desiredLocales;
    }

    public RegistrationContext getRegistrationContext() {
        return registrationContext;
    }

    public String[] getDesiredLocales() {
        return desiredLocales;
    }
}
