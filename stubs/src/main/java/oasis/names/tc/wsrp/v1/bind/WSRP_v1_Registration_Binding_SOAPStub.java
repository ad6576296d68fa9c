/*
 * Stand-in for the OASIS WSRP v1 generated SOAP binding stub WSRP_v1_Registration_Binding_SOAPStub,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.bind;

import java.rmi.RemoteException;

import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Registration_PortType;
import oasis.names.tc.wsrp.v1.types.Extension;
import oasis.names.tc.wsrp.v1.types.ModifyRegistration;
import oasis.names.tc.wsrp.v1.types.RegistrationContext;
import oasis.names.tc.wsrp.v1.types.RegistrationData;
import oasis.names.tc.wsrp.v1.types.RegistrationState;

public class WSRP_v1_Registration_Binding_SOAPStub extends WSRP_v1_SOAPStub
        implements WSRP_v1_Registration_PortType {

    public WSRP_v1_Registration_Binding_SOAPStub(javax.xml.rpc.Service service) {
        super(service);
    }

    public RegistrationContext register(RegistrationData registrationData) throws RemoteException {
        return (RegistrationContext) invoke("register", registrationData,
                RegistrationContext.class);
    }

    public RegistrationState modifyRegistration(ModifyRegistration modifyRegistration)
            throws RemoteException {
        return (RegistrationState) invoke("modifyRegistration", modifyRegistration,
                RegistrationState.class);
    }

    public Extension[] deregister(RegistrationContext deregister) throws RemoteException {
        return (Extension[]) invoke("deregister", deregister, null);
    }
}
