/*
 * Supplies the WSDL location and the three WSRP v1 ports; RemotePortletsWebservice depends only on
 * this interface, and its ServiceImpl implements it with Axis.
 */
package com.belbelio.pm.wsrp;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Markup_PortType;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Registration_PortType;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_ServiceDescription_PortType;

interface RemoteService {

    URL getWSDLDocumentLocation();

    WSRP_v1_Markup_PortType getWSRPMarkupService() throws ServiceException;

    /**
     * RemotePortletsWebservice treats a ServiceException thrown here as meaning registration is
     * unsupported.
     */
    WSRP_v1_Registration_PortType getWSRPRegistrationService() throws ServiceException;

    WSRP_v1_ServiceDescription_PortType getWSRPServiceDescriptionService() throws ServiceException;
}
