/*
 * Stand-in for the OASIS WSRP v1 generated type RegistrationState,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class RegistrationState {
    private byte[] registrationState;

    public RegistrationState() {
    }

    public byte[] getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(byte[] registrationState) {
        this.registrationState = registrationState;
    }
}
