/*
 * Stand-in for the OASIS WSRP v1 generated port type WSRP_v1_ServiceDescription_PortType,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.intf;

import java.rmi.Remote;
import java.rmi.RemoteException;

import oasis.names.tc.wsrp.v1.types.GetServiceDescription;
import oasis.names.tc.wsrp.v1.types.ServiceDescription;

public interface WSRP_v1_ServiceDescription_PortType extends Remote {

    ServiceDescription getServiceDescription(GetServiceDescription getServiceDescription)
            throws RemoteException;
}
