/*
 * Client for a remote WSRP v1 producer, reached over SOAP through Apache Axis. A ServiceImpl built
 * from the WSDL URL supplies three ports: service description, an optional registration port, and
 * a markup port wrapped in CookieHandlingMarkup. Each public operation converts its arguments with
 * toWsrpType, calls the port and wraps the reply in a local response type. Each typed SOAP fault
 * it catches becomes the matching WebserviceException subclass, carrying context such as the
 * handle or portlet mode. Markup-port calls hold the lock on the shared markup wrapper, set the
 * request cookies and clear them in a finally block, and any other remote error goes through
 * wrapRemoteException, which always throws.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.libs.http.Cookie;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ServiceException;

import oasis.names.tc.wsrp.v1.bind.WSRP_v1_Markup_Binding_SOAPStub;
import oasis.names.tc.wsrp.v1.bind.WSRP_v1_Registration_Binding_SOAPStub;
import oasis.names.tc.wsrp.v1.bind.WSRP_v1_ServiceDescription_Binding_SOAPStub;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Markup_PortType;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_Registration_PortType;
import oasis.names.tc.wsrp.v1.intf.WSRP_v1_ServiceDescription_PortType;
import oasis.names.tc.wsrp.v1.types.AccessDeniedFault;
import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.GetServiceDescription;
import oasis.names.tc.wsrp.v1.types.InconsistentParametersFault;
import oasis.names.tc.wsrp.v1.types.InitCookie;
import oasis.names.tc.wsrp.v1.types.InvalidCookieFault;
import oasis.names.tc.wsrp.v1.types.InvalidHandleFault;
import oasis.names.tc.wsrp.v1.types.InvalidRegistrationFault;
import oasis.names.tc.wsrp.v1.types.InvalidSessionFault;
import oasis.names.tc.wsrp.v1.types.InvalidUserCategoryFault;
import oasis.names.tc.wsrp.v1.types.MissingParametersFault;
import oasis.names.tc.wsrp.v1.types.ModifyRegistration;
import oasis.names.tc.wsrp.v1.types.OperationFailedFault;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;
import oasis.names.tc.wsrp.v1.types.PortletStateChangeRequiredFault;
import oasis.names.tc.wsrp.v1.types.ReleaseSessions;
import oasis.names.tc.wsrp.v1.types.UnsupportedLocaleFault;
import oasis.names.tc.wsrp.v1.types.UnsupportedMimeTypeFault;
import oasis.names.tc.wsrp.v1.types.UnsupportedModeFault;
import oasis.names.tc.wsrp.v1.types.UnsupportedWindowStateFault;

import org.apache.axis.AxisFault;
import org.apache.axis.AxisProperties;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An instance holds one set of ports for one producer. Operations on the markup port are
 * serialized on _markup, so concurrent callers of one instance wait for each other.
 */
public class RemotePortletsWebservice {

    private final Log _log = LogFactory.getLog(getClass());

    private final RemoteService _service;
    private final WSRP_v1_ServiceDescription_PortType _serviceDescription;
    /**
     * Wraps the markup port and holds the cookies for the call in progress. It is the lock object
     * for every markup-port operation here, because those cookies are shared state.
     */
    private final CookieHandlingMarkup _markup;
    /**
     * Not final because the constructor assigns it in both the try and the catch, which Java's
     * definite-assignment rules forbid for a final field. Null means the producer offers no
     * registration port, and registration calls then fail fast.
     */
    private WSRP_v1_Registration_PortType _registration;

    /**
     * Timeouts arrive in seconds. The delegating constructor builds the service and fetches the
     * ports first, and only then are the Axis HTTP properties set. AxisProperties is used through
     * static calls, so these settings reach beyond this instance and a later instance overwrites
     * them.
     */
    public RemotePortletsWebservice(
            URL wsdlUrl,
            int maxConnections,
            int connectionTimeout,
            int timeout
        ) throws ServiceException {
        this(new ServiceImpl(wsdlUrl, timeout));
        _log.debug("Max remote connections: " + maxConnections);

        // timeouts are given in seconds, axis expects milliseconds
        AxisProperties.setProperty("axis.connection.timeout",
                String.valueOf(connectionTimeout * 1000));
         // maxConnections is passed through unchanged because it is a count, not a time.
         AxisProperties.setProperty("axis.http.client.maximum.total.connections",
                 String.valueOf(maxConnections));
         AxisProperties.setProperty("axis.http.client.connection.pool.timeout",
                 String.valueOf(connectionTimeout * 1000));
         AxisProperties.setProperty("axis.http.client.connection.default.connection.timeout",
                 String.valueOf(connectionTimeout * 1000));
         // The socket read timeout comes from timeout, not connectionTimeout; for example, timeout
         // 60 gives "60000". Values above 2,147,483 seconds overflow int in the multiplication.
         AxisProperties.setProperty("axis.http.client.connection.default.so.timeout",
                 String.valueOf(timeout * 1000));
    }

    /**
     * Accepts any RemoteService, so the port source can be swapped. A ServiceException from the
     * description or markup port propagates and aborts construction. One from the registration
     * port is logged at info level and leaves registration unsupported.
     */
    RemotePortletsWebservice(RemoteService service) throws ServiceException {
        _service = service;
        _log.info("WSRP created on WSDL-URL " + _service.getWSDLDocumentLocation());
        _serviceDescription = _service.getWSRPServiceDescriptionService();
        try {
            _registration = _service.getWSRPRegistrationService();
        } catch (ServiceException e) {
            _log.info("No registration interface: " + service.getWSDLDocumentLocation());
            _registration = null;
        }
        // The markup port is wrapped once here, and all markup calls on this instance share this
        // wrapper.
        _markup = new CookieHandlingMarkup(_service.getWSRPMarkupService());
    }

    public URL getWsdlUrl() {
        return _service.getWSDLDocumentLocation();
    }

    /**
     * A null registration is sent as null, giving an unregistered request. Each desired locale is
     * sent via its toString, so Locale.US becomes "en_US". A null list throws NullPointerException
     * before any remote call.
     */
    public ServiceDescription getServiceDescription(
            final RegistrationContext registration,
            final List<Locale> desiredLocales
        )
        throws WebserviceException {

        _log.debug("Get service description " + getWsdlUrl() + ": " +
            (registration == null ? "<unregistered>" : registration.getHandle()));
        // Typed faults are caught first so that they become specific exceptions. Any other
        // RemoteException, including an AxisFault whose detail names a WSRP fault, falls through
        // to the last clause.
        try {
            return new ServiceDescription(
                    _serviceDescription.getServiceDescription(
                            new GetServiceDescription(
                                registration == null ? null : registration.toWsrpType(),
                                transformListToStringArray(desiredLocales)
                            )
                    )
            );
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(),
                    registration == null ? null : registration.getHandle());
        } catch (RemoteException e) {
            _log.debug("Cannot get service description", e);
            // wrapRemoteException never returns normally; the cast and return exist only to
            // satisfy the compiler, which needs a value on this path.
            return (ServiceDescription) wrapRemoteException(e);
        }
    }

    /**
     * data must be non-null, since its consumer name is logged before anything else happens. The
     * producer's registration reply is wrapped in a new RegistrationContext.
     */
    public RegistrationContext register(final RegistrationData data) throws WebserviceException {
        _log.debug("Register " + getWsdlUrl() + ": " + data.getConsumerName());

        // Checked before the remote call, so a missing port fails as the unchecked
        // UnsupportedOperationException rather than a NullPointerException on _registration; it is
        // not a WebserviceException.
        checkRegistrationInterface();

        try {
            return new RegistrationContext(_registration.register(data.toWsrpType()));
        } catch (MissingParametersFault e) {
            throw new MissingParametersException(e.getFaultString());
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (RemoteException e) {
            _log.debug("Cannot register", e);
            return (RegistrationContext) wrapRemoteException(e);
        }
    }

    /**
     * Both registration and data must be non-null; unlike getServiceDescription, there is no
     * unregistered case here. The producer's new registration state is wrapped in
     * RegistrationState.
     */
    public RegistrationState modifyRegistration(
            final RegistrationContext registration,
            final RegistrationData data
        )
        throws WebserviceException {

        _log.debug("Modify registration " + getWsdlUrl() + ": " + registration.getHandle());

        checkRegistrationInterface();

        try {
            return new RegistrationState(
                    _registration.modifyRegistration(
                            new ModifyRegistration(registration.toWsrpType(), data.toWsrpType())
                    )
            );
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(), registration.getHandle());
        } catch (MissingParametersFault e) {
            throw new MissingParametersException(e.getFaultString());
        } catch (RemoteException e) {
            _log.debug("Cannot modify registration", e);
            return (RegistrationState) wrapRemoteException(e);
        }
    }

    /**
     * Returns nothing, yet a remote failure still surfaces because wrapRemoteException always
     * throws. registration must be non-null for toWsrpType, even though the log line tolerates
     * null through string concatenation.
     */
    public void deregister(RegistrationContext registration) throws WebserviceException {
        _log.debug("Deregister " + getWsdlUrl() + ": " + registration);

        checkRegistrationInterface();

        try {
            _registration.deregister(registration.toWsrpType());
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(), registration.getHandle());
        } catch (RemoteException e) {
            _log.debug("Cannot deregister", e);
            // Called only for its throw; there is no value to return.
            wrapRemoteException(e);
        }
    }

    private void checkRegistrationInterface() {
        if (_registration == null) {
            throw new UnsupportedOperationException(
                    "Registration interface not supported: " + getWsdlUrl()
            );
        }
    }

    /**
     * registration and user may be null and are then sent as null, while portlet, runtime and
     * params are required. Exceptions built from typed faults take extra context from the
     * arguments; for example, UnsupportedModeFault carries params.getPortletMode() and
     * InvalidSessionFault carries runtime.getSessionId().
     */
    public MarkupResponse getMarkup(
            final RegistrationContext registration,
            final PortletContext portlet,
            final RuntimeContext runtime,
            final UserContext user,
            MarkupParams params
        )
        throws WebserviceException {

        _log.debug("Markup " + getWsdlUrl() + ": " + portlet.getHandle());
        try {
            // Locks the shared wrapper so that another thread cannot replace the cookies between
            // setting them and sending the request.
            synchronized (_markup) {
                // The runtime's cookies, which may be null, become the cookies of this one
                // request.
                _markup.setCookies(runtime.getCookies());
                try {
                    return new MarkupResponse(
                            _markup.getMarkup(
                                    new GetMarkup(
                                            registration == null ? null : registration.toWsrpType(),
                                            portlet.toWsrpType(),
                                            runtime.toWsrpType(),
                                            user == null ? null : user.toWsrpType(),
                                            params.toWsrpType()
                                    )
                            )
                    );
                } finally {
                    // Cleared in finally, even when the call throws, so the next operation on the
                    // wrapper never sends this runtime's cookies.
                    _markup.setCookies(null);
                }
            }
        } catch (InconsistentParametersFault e) {
            throw new InconsistentParametersException(e.getFaultString());
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(),
                    registration == null ? null : registration.getHandle());
        } catch (MissingParametersFault e) {
            throw new MissingParametersException(e.getFaultString());
        } catch (UnsupportedMimeTypeFault e) {
            throw new UnsupportedMimeTypeException(e.getFaultString(), params.getMimeTypes());
        } catch (UnsupportedModeFault e) {
            throw new UnsupportedModeException(e.getFaultString(), params.getPortletMode());
        } catch (UnsupportedLocaleFault e) {
            throw new UnsupportedLocaleException(e.getFaultString(), params.getLocales());
        } catch (UnsupportedWindowStateFault e) {
            throw new UnsupportedWindowStateException(e.getFaultString(), params.getWindowState());
        } catch (InvalidUserCategoryFault e) {
            throw new InvalidUserCategoryException(e.getFaultString());
        } catch (InvalidSessionFault e) {
            throw new InvalidSessionException(e.getFaultString(), runtime.getSessionId());
        } catch (InvalidCookieFault e) {
            throw new InvalidCookieException(e.getFaultString());
        } catch (AccessDeniedFault e) {
            throw new AccessDeniedException(e.getFaultString());
        } catch (InvalidHandleFault e) {
            throw new InvalidHandleException(e.getFaultString(), portlet.getHandle());
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (RemoteException e) {
            _log.debug("Cannot get markup", e);
            return (MarkupResponse) wrapRemoteException(e);
        }
    }

    /**
     * Uses the same locking, cookie handling and fault mapping as getMarkup, with interaction
     * added to the request. It also maps PortletStateChangeRequiredFault, and interaction must be
     * non-null.
     */
    public BlockingInteractionResponse performBlockingInteraction(
            final RegistrationContext registration,
            final PortletContext portlet,
            final RuntimeContext runtime,
            final UserContext user,
            MarkupParams params,
            InteractionParams interaction
        ) throws WebserviceException {

        _log.debug("Blocking interaction " + getWsdlUrl() + ": " + portlet.getHandle());
        try {
            synchronized (_markup) {
                _markup.setCookies(runtime.getCookies());
                try {
                    return new BlockingInteractionResponse(
                            _markup.performBlockingInteraction(
                                    new PerformBlockingInteraction(
                                            registration == null ? null : registration.toWsrpType(),
                                            portlet.toWsrpType(),
                                            runtime.toWsrpType(),
                                            user == null ? null : user.toWsrpType(),
                                            params.toWsrpType(),
                                            interaction.toWsrpType()
                                    )
                            )
                    );
                } finally {
                    _markup.setCookies(null);
                }
            }
        } catch (InconsistentParametersFault e) {
            throw new InconsistentParametersException(e.getFaultString());
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(),
                    registration == null ? null : registration.getHandle());
        } catch (MissingParametersFault e) {
            throw new MissingParametersException(e.getFaultString());
        } catch (UnsupportedMimeTypeFault e) {
            throw new UnsupportedMimeTypeException(e.getFaultString(), params.getMimeTypes());
        } catch (UnsupportedModeFault e) {
            throw new UnsupportedModeException(e.getFaultString(), params.getPortletMode());
        } catch (UnsupportedLocaleFault e) {
            throw new UnsupportedLocaleException(e.getFaultString(), params.getLocales());
        } catch (UnsupportedWindowStateFault e) {
            throw new UnsupportedWindowStateException(e.getFaultString(), params.getWindowState());
        } catch (InvalidUserCategoryFault e) {
            throw new InvalidUserCategoryException(e.getFaultString());
        } catch (InvalidSessionFault e) {
            throw new InvalidSessionException(e.getFaultString(), runtime.getSessionId());
        } catch (InvalidCookieFault e) {
            throw new InvalidCookieException(e.getFaultString());
        } catch (AccessDeniedFault e) {
            throw new AccessDeniedException(e.getFaultString());
        } catch (InvalidHandleFault e) {
            throw new InvalidHandleException(e.getFaultString(), portlet.getHandle());
        } catch (PortletStateChangeRequiredFault e) {
            throw new PortletStateChangeRequiredException(e.getFaultString());
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (RemoteException e) {
            _log.debug("Cannot perform blocking interaction", e);
            return (BlockingInteractionResponse) wrapRemoteException(e);
        }
    }

    /**
     * Returns the cookies the wrapper holds after the producer's initCookie call. A null
     * registration sends an unregistered request.
     */
    public Cookie[] initCookie(final RegistrationContext registration)
        throws WebserviceException {

        _log.debug("Init cookie " + getWsdlUrl() + ": " + registration);
        try {
            synchronized (_markup) {
                try {
                    // Clears any leftover cookies first, so the request goes out without consumer
                    // cookies and the read below sees only what this call stored.
                    _markup.setCookies(null);
                    _markup.initCookie(
                            new InitCookie(registration == null ? null : registration.toWsrpType())
                    );
                    // The array reference is read before the finally block runs, so clearing the
                    // wrapper afterwards does not change the returned value.
                    return _markup.getCookies();
                } finally {
                    _markup.setCookies(null);
                }
            }
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(),
                    registration == null ? null : registration.getHandle());
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (AccessDeniedFault e) {
            throw new AccessDeniedException(e.getFaultString());
        } catch (RemoteException e) {
            _log.debug("Cannot init cookie", e);
            return (Cookie[]) wrapRemoteException(e);
        }
    }

    /**
     * An empty set returns at once with no remote call, and a null set throws NullPointerException
     * at isEmpty. Session ids are sent in the set's iteration order.
     */
    public void releaseSessions(
            final RegistrationContext registration,
            final Set<String> sessionIds
        ) throws WebserviceException {

        _log.debug("Release sessions " + getWsdlUrl() + ": " + registration + sessionIds);
        if (sessionIds.isEmpty()) {
            return;
        }
        try {
            // Under the lock of getMarkup, so that clearing the cookies never hits a call in
            // progress.
            synchronized (_markup) {
                try {
                    // As in initCookie, the request goes out with no cookies rather than any
                    // caller's cookies.
                    _markup.setCookies(null);
                    _markup.releaseSessions(
                            new ReleaseSessions(
                                registration == null ? null : registration.toWsrpType(),
                                transformListToStringArray(sessionIds)
                            )
                    );
                } finally {
                    _markup.setCookies(null);
                }
            }
        } catch (InvalidRegistrationFault e) {
            throw new InvalidRegistrationException(e.getFaultString(),
                    registration == null ? null : registration.getHandle());
        } catch (OperationFailedFault e) {
            throw new OperationFailedException(e.getFaultString());
        } catch (AccessDeniedFault e) {
            throw new AccessDeniedException(e.getFaultString());
        } catch (RemoteException e) {
            _log.debug("Cannot release sessions", e);
            wrapRemoteException(e);
        }
    }

    /**
     * Always ends by throwing. An AxisFault with at least one detail element becomes the
     * WebserviceException named by that element's local name; anything else is logged at error
     * level and rethrown as the unchecked JAXRPCException with the original cause. The Object
     * return type lets callers write return (T) wrapRemoteException(e).
     */
    private Object wrapRemoteException(RemoteException e)
            throws JAXRPCException, WebserviceException {
        final Throwable cause = e.getCause();
        if (e instanceof AxisFault) {
            final Element[] faultDetails = ((AxisFault) e).getFaultDetails();
            // Only the first detail element is read and later ones are ignored. An AxisFault with
            // null or empty details falls through to the JAXRPCException path.
            if (faultDetails != null && faultDetails.length > 0) {
                throw createWebserviceException(faultDetails[0].getLocalName(), e.getMessage());
            }
        }
        _log.error("Remote exception: " + e.getClass(), cause);
        throw new JAXRPCException(e.getMessage(), cause);
    }

    /**
     * Maps a fault detail's local name by exact, case-sensitive comparison; the namespace plays no
     * part, so a detail element named InvalidHandle gives InvalidHandleException. These exceptions
     * carry only the message, with no handle, mode or other context, because none is known here.
     */
    private static WebserviceException createWebserviceException(String localName, String message) {
        if (localName.equals("InconsistentParameters")) {
            return new InconsistentParametersException(message);
        } else if (localName.equals("InvalidRegistration")) {
            return new InvalidRegistrationException(message);
        } else if (localName.equals("MissingParameters")) {
            return new MissingParametersException(message);
        } else if (localName.equals("OperationFailed")) {
            return new OperationFailedException(message);

        } else if (localName.equals("UnsupportedMimeType")) {
            return new UnsupportedMimeTypeException(message);
        } else if (localName.equals("UnsupportedMode")) {
            return new UnsupportedModeException(message);
        } else if (localName.equals("UnsupportedLocale")) {
            return new UnsupportedLocaleException(message);
        } else if (localName.equals("InvalidUserCategory")) {
            return new InvalidUserCategoryException(message);
        } else if (localName.equals("InvalidSession")) {
            return new InvalidSessionException(message);
        } else if (localName.equals("InvalidCookie")) {
            return new InvalidCookieException(message);
        } else if (localName.equals("AccessDenied")) {
            return new AccessDeniedException(message);
        } else if (localName.equals("InvalidHandle")) {
            return new InvalidHandleException(message);
        } else if (localName.equals("UnsupportedWindowState")) {
            return new UnsupportedWindowStateException(message);
        } else if (localName.equals("PortletStateChangeRequired")) {
            return new PortletStateChangeRequiredException(message);
        }
        // An unknown name yields an anonymous WebserviceException subclass with the same message.
        // The serialVersionUID is declared because exceptions are serializable.
        return new WebserviceException(message) {
            private static final long serialVersionUID = -9217911501317207359L;
        };
    }


    /**
     * Converts each element with toString in the collection's iteration order, so [Locale.GERMANY]
     * gives {"de_DE"} and an empty collection gives an empty array. A null element throws
     * NullPointerException.
     */
    static String[] transformListToStringArray(Collection<?> values) {
        List<String> result = new ArrayList<String>();
        for (Iterator<?> i = values.iterator(); i.hasNext();) {
            result.add(i.next().toString());
        }
        return result.toArray(new String[result.size()]);
    }


    /**
     * An Axis Service bound to the WSDL URL and the WSRP v1 service name. Each getter looks up one
     * port by its port name and generated stub class.
     */
    private static class ServiceImpl extends Service implements RemoteService {

        private static final long serialVersionUID = -5747399346196373180L;
        private final int _timeout;

        ServiceImpl(URL wsdlUrl, int timeout) throws ServiceException {
            super(wsdlUrl, new QName("urn:oasis:names:tc:wsrp:v1:wsdl", "WSRPService"));
            // Stored in milliseconds because Stub.setTimeout takes milliseconds; for example, 60
            // seconds becomes 60000.
            _timeout = timeout * 1000;
        }

        @Override
        public WSRP_v1_Markup_PortType getWSRPMarkupService() throws ServiceException {
            // The Stub cast relies on getPort returning an instance of the requested stub class,
            // and each port gets the timeout set separately.
            WSRP_v1_Markup_PortType port = 
                (WSRP_v1_Markup_PortType) getPort(
                        new QName(
                                "urn:oasis:names:tc:wsrp:v1:wsdl",
                                "WSRPBaseService"
                        ), WSRP_v1_Markup_Binding_SOAPStub.class
                );
            ((Stub) port).setTimeout(_timeout);
            return port;
        }
        
        @Override
        public WSRP_v1_Registration_PortType getWSRPRegistrationService() throws ServiceException {
            WSRP_v1_Registration_PortType port = 
                (WSRP_v1_Registration_PortType) getPort(
                        new QName(
                                "urn:oasis:names:tc:wsrp:v1:wsdl",
                                "WSRPRegistrationService"
                        ), WSRP_v1_Registration_Binding_SOAPStub.class
                );
            ((Stub) port).setTimeout(_timeout);
            return port;
        }

        @Override
        public WSRP_v1_ServiceDescription_PortType getWSRPServiceDescriptionService()
            throws ServiceException {
            WSRP_v1_ServiceDescription_PortType port = 
                (WSRP_v1_ServiceDescription_PortType) getPort(
                        new QName(
                                "urn:oasis:names:tc:wsrp:v1:wsdl",
                                "WSRPServiceDescriptionService"
                        ),
                        WSRP_v1_ServiceDescription_Binding_SOAPStub.class
                );

            ((Stub) port).setTimeout(_timeout);
            return port;
        }
    }
}
