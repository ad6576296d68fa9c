/*
 * Stand-in for the OASIS WSRP v1 generated SOAP binding stub WSRP_v1_Markup_Binding_SOAPStub,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.bind;

import java.net.URL;
import java.rmi.RemoteException;

import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Markup_PortType;
import oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse;
import oasis.names.tc.wsrp.v1.types.Extension;
import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.InitCookie;
import oasis.names.tc.wsrp.v1.types.MarkupResponse;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;
import oasis.names.tc.wsrp.v1.types.ReleaseSessions;

import org.apache.axis.AxisFault;

public class WSRP_v1_Markup_Binding_SOAPStub extends WSRP_v1_SOAPStub
        implements WSRP_v1_Markup_PortType {

    public WSRP_v1_Markup_Binding_SOAPStub(javax.xml.rpc.Service service) {
        super(service);
    }

    public WSRP_v1_Markup_Binding_SOAPStub(URL endpointURL, javax.xml.rpc.Service service)
            throws AxisFault {
        this(service);
        cachedEndpoint = endpointURL;
    }

    public MarkupResponse getMarkup(GetMarkup getMarkup) throws RemoteException {
        return (MarkupResponse) invoke("getMarkup", getMarkup, MarkupResponse.class);
    }

    public BlockingInteractionResponse performBlockingInteraction(
            PerformBlockingInteraction performBlockingInteraction) throws RemoteException {
        return (BlockingInteractionResponse) invoke("performBlockingInteraction",
                performBlockingInteraction, BlockingInteractionResponse.class);
    }

    public Extension[] releaseSessions(ReleaseSessions releaseSessions) throws RemoteException {
        // Always returns null here, because invoke receives no response type; the generated
        // binding returns the extensions from the response.
        return (Extension[]) invoke("releaseSessions", releaseSessions, null);
    }

    public Extension[] initCookie(InitCookie initCookie) throws RemoteException {
        // Likewise always null in this stub.
        return (Extension[]) invoke("initCookie", initCookie, null);
    }
}
