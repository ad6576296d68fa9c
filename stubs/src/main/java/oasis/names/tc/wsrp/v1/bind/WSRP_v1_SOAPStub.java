/*
 * Stand-in for the common part of the OASIS WSRP v1 SOAP binding stubs that Axis WSDL2Java
 * generates from the WSRP v1 WSDL.
 */
package oasis.names.tc.wsrp.v1.bind;

import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;

/**
 * Every operation obtains its Call through the virtual _createCall(), so a subclass can supply its
 * own Call (the portal's cookie handling does).
 */
public abstract class WSRP_v1_SOAPStub extends Stub {
    private static final String WSRP_NAMESPACE = "urn:oasis:names:tc:wsrp:v1:";

    protected WSRP_v1_SOAPStub(javax.xml.rpc.Service service) {
        super.service = service;
    }

    /**
     * Sets up the Call like an Axis-generated stub does, but through _createCall().
     */
    protected Call createCall() throws RemoteException {
        try {
            Call call = _createCall();
            if (maintainSessionSet) {
                call.setMaintainSession(maintainSession);
            }
            if (cachedUsername != null) {
                call.setUsername(cachedUsername);
            }
            if (cachedPassword != null) {
                call.setPassword(cachedPassword);
            }
            if (cachedEndpoint != null) {
                call.setTargetEndpointAddress(cachedEndpoint);
            }
            if (cachedTimeout != null) {
                call.setTimeout(cachedTimeout);
            }
            if (cachedPortName != null) {
                call.setPortName(cachedPortName);
            }
            for (Map.Entry<Object, Object> property : cachedProperties.entrySet()) {
                call.setProperty((String) property.getKey(), property.getValue());
            }
            return call;
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
    }

    /**
     * Sends one document/literal WSRP operation and returns its response document. The mapping of
     * the WSRP v1 documents to and from SOAP is not written yet, so this fails before sending.
     */
    protected Object invoke(String operation, Object request) throws RemoteException {
        Call call = createCall();
        call.setSOAPActionURI(WSRP_NAMESPACE + operation);
        call.setOperationName(new QName(WSRP_NAMESPACE + "types", operation));
        throw new AxisFault("WSRP v1 SOAP binding not implemented: " + operation);
    }
}
