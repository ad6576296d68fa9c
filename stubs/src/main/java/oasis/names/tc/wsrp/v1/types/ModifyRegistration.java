/*
 * Stand-in for the OASIS WSRP v1 generated type ModifyRegistration,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class ModifyRegistration {
    private final RegistrationContext registrationContext;
    private final RegistrationData registrationData;

    public ModifyRegistration(RegistrationContext registrationContext, RegistrationData registrationData) {
        this.registrationContext = registrationContext;
        this.registrationData = registrationData;
    }

    public RegistrationContext getRegistrationContext() {
        return registrationContext;
    }

    public RegistrationData getRegistrationData() {
        return registrationData;
    }
}
