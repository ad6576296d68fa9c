/*
 * Consumer-side operations on one remote portlet producer: fetching its service description,
 * rendering markup, running blocking interactions, releasing sessions and closing. WSRPService
 * implements it, and its close deregisters any registration.
 */
package com.belbelio.pm.wsrp;

import java.net.URL;
import java.util.Set;

public interface Webservice {
    URL getWsdlURL();

    ServiceDescription getServiceDescription() throws WebserviceException;

    void close() throws WebserviceException;

    MarkupResponse getMarkup(
            PortletContext portlet,
            RuntimeContext runtime,
            UserContext user,
            MarkupParams params)
            throws WebserviceException;

    BlockingInteractionResponse performBlockingInteraction(
            PortletContext portlet,
            RuntimeContext runtime,
            UserContext user,
            MarkupParams params,
            InteractionParams interaction)
            throws WebserviceException;

    void releaseSessions(Set<String> sessionIds) throws WebserviceException;
}
