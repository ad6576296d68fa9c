/*
 * Stand-in for the OASIS WSRP v1 generated port type WSRP_v1_Markup_PortType,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.intf;

import java.rmi.Remote;
import java.rmi.RemoteException;

import oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse;
import oasis.names.tc.wsrp.v1.types.Extension;
import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.InitCookie;
import oasis.names.tc.wsrp.v1.types.MarkupResponse;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;
import oasis.names.tc.wsrp.v1.types.ReleaseSessions;

/**
 * The typed faults (oasis.names.tc.wsrp.v1.types.*Fault) arrive as RemoteException subclasses.
 */
public interface WSRP_v1_Markup_PortType extends Remote {

    MarkupResponse getMarkup(GetMarkup getMarkup) throws RemoteException;

    BlockingInteractionResponse performBlockingInteraction(
            PerformBlockingInteraction performBlockingInteraction) throws RemoteException;

    Extension[] releaseSessions(ReleaseSessions releaseSessions) throws RemoteException;

    Extension[] initCookie(InitCookie initCookie) throws RemoteException;
}
