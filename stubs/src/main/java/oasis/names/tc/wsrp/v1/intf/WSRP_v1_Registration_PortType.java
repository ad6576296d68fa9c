/*
 * Stand-in for the OASIS WSRP v1 generated port type WSRP_v1_Registration_PortType,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.intf;

import java.rmi.Remote;
import java.rmi.RemoteException;

import oasis.names.tc.wsrp.v1.types.Extension;
import oasis.names.tc.wsrp.v1.types.ModifyRegistration;
import oasis.names.tc.wsrp.v1.types.RegistrationContext;
import oasis.names.tc.wsrp.v1.types.RegistrationData;
import oasis.names.tc.wsrp.v1.types.RegistrationState;

public interface WSRP_v1_Registration_PortType extends Remote {

    RegistrationContext register(RegistrationData registrationData) throws RemoteException;

    RegistrationState modifyRegistration(ModifyRegistration modifyRegistration)
            throws RemoteException;

    Extension[] deregister(RegistrationContext deregister) throws RemoteException;
}
