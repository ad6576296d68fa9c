/*
 * Stand-in for the OASIS WSRP v1 generated SOAP binding stub WSRP_v1_ServiceDescription_Binding_SOAPStub,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.bind;

import java.rmi.RemoteException;

import oasis.names.tc.wsrp.v1.intf.WSRP_v1_ServiceDescription_PortType;
import oasis.names.tc.wsrp.v1.types.GetServiceDescription;
import oasis.names.tc.wsrp.v1.types.ServiceDescription;

public class WSRP_v1_ServiceDescription_Binding_SOAPStub extends WSRP_v1_SOAPStub
        implements WSRP_v1_ServiceDescription_PortType {

    public WSRP_v1_ServiceDescription_Binding_SOAPStub(javax.xml.rpc.Service service) {
        super(service);
    }

    public ServiceDescription getServiceDescription(GetServiceDescription getServiceDescription)
            throws RemoteException {
        return (ServiceDescription) invoke("getServiceDescription", getServiceDescription,
                ServiceDescription.class);
    }
}
