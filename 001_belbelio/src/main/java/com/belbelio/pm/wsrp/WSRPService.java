/*
 * Implements Webservice on top of RemotePortletsWebservice, adding a cached service description,
 * registration on demand, init cookies and one retry for markup calls. Markup and interaction
 * calls first run initCookiesIfRequired, which calls getServiceDescription, so a producer that
 * requires registration is registered and cookies are fetched before the first request. The cached
 * description, the registration handle and the refresh timestamp are shared mutable state;
 * getServiceDescription is synchronized while updating them, and close deregisters using the
 * stored registration.
 */
package com.belbelio.pm.wsrp;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.rpc.ServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSRPService implements Webservice {
    private final RegistrationData _data;
    private final long _serviceDescriptionRefreshInterval;
    private final RemotePortletsWebservice _service; 
    private final Log _log = LogFactory.getLog(getClass());

    private ServiceDescription _serviceDescription;
    private RegistrationContext _registration;
    /**
     * Time in milliseconds of the last successful description fetch, compared with the refresh
     * interval by needRefresh.
     */
    private long _serviceDescriptionTimestamp;

    public WSRPService(
            RegistrationData data,
            URL wsdlUrl,
            long serviceDescriptionRefreshInterval,
            int maxConnections,
            int connectionTimeout,
            int timeout) throws WebserviceUnavailableException {
        try {
            _log.debug("Creating WSRP on WSDL-URL: " + wsdlUrl);
            _service = new RemotePortletsWebservice(
                wsdlUrl,
                maxConnections,
                connectionTimeout,
                timeout);
        }
        catch (ServiceException e) {
            _log.debug("Cannot instantiate WSRP: " + wsdlUrl, e);
            throw new WebserviceUnavailableException("Cannot instantiate WSRP: " + wsdlUrl);
        }
        _data = data;
        _serviceDescriptionRefreshInterval = serviceDescriptionRefreshInterval;
    }

    public URL getWsdlURL() {
        return _service.getWsdlUrl();
    }

    public synchronized ServiceDescription getServiceDescription()
            throws WebserviceException {
        // Refetches when nothing is cached yet, when registration is needed but has not succeeded,
        // or when the refresh interval has elapsed.
        if (_serviceDescription == null
                || (_serviceDescription.requiresRegistration() && _registration == null)
                || needRefresh()) {
            _log.debug("Refresh service description: " + _service.getWsdlUrl());
            try {
                List<Locale> desiredLocales =
                    Collections.singletonList(Locale.ENGLISH);
                _serviceDescription = _service.getServiceDescription(_registration, desiredLocales);
                _serviceDescriptionTimestamp = System.currentTimeMillis();
                // After registering, the description is fetched again with the new registration,
                // since the first fetch ran without one.
                if (_serviceDescription.requiresRegistration() && _registration == null) {
                    _registration = _service.register(_data);
                    _log.debug("Registered " + _data.getConsumerName() + ": " +
                        _registration.getHandle());
                    _serviceDescription = _service.getServiceDescription(_registration, desiredLocales);
                    _serviceDescriptionTimestamp = System.currentTimeMillis();
                }
            }
            catch (WebserviceException e) {
                // A failed refresh keeps the old description and only logs; with nothing cached,
                // the error is thrown. If register fails after the first fetch, the unregistered
                // description is returned and the next call tries registration again.
                if (_serviceDescription == null) {
                    throw e;
                }
                _log.warn("Cannot refresh service description", e);
            }
        }
        return _serviceDescription;
    }

    private boolean needRefresh() {
        // An interval of 0 disables refresh; e.g. with 60000, a description fetched 61 s ago is
        // stale.
        return _serviceDescriptionRefreshInterval != 0L &&
            (System.currentTimeMillis() - _serviceDescriptionTimestamp) >
            _serviceDescriptionRefreshInterval;
    }

    public void close() throws WebserviceException {
        if (_registration != null) {
            _service.deregister(_registration);
        }
    }

    public MarkupResponse getMarkup(
            PortletContext portlet,
            RuntimeContext runtime,
            UserContext user,
            MarkupParams params)
            throws WebserviceException {
        _log.debug("Getting markup: " + portlet.getHandle());
        // Up to two attempts: the first invalid session or cookie error clears state and retries,
        // and a second one throws the last caught exception; any other WebserviceException
        // propagates at once.
        int tries = 0;
        WebserviceException ex = null;
        while (tries < 2) {
            try {
                initCookiesIfRequired(runtime);
                MarkupResponse response = _service.getMarkup(
                    _registration, portlet, runtime, user, params);
                storeCookies(runtime, response);
                return response;
            }
            catch (InvalidSessionException e) {
                _log.info("Invalid session: " + runtime.getSessionId());
                // Clearing the cookies makes initCookiesIfRequired fetch fresh ones on the retry.
                runtime.clearSessionId();
                runtime.setCookies(null);
                tries++;
                ex = e;
            }
            catch (InvalidCookieException e) {
                _log.info("Invalid cookies: " + Arrays.asList(runtime.getCookies()));
                runtime.setCookies(null);
                tries++;
                ex = e;
            }
        }
        throw ex;
    }

    public BlockingInteractionResponse performBlockingInteraction(
            PortletContext portlet,
            RuntimeContext runtime,
            UserContext user,
            MarkupParams params,
            InteractionParams interaction)
            throws WebserviceException {
        // Unlike getMarkup there is no retry, so invalid session or cookie errors reach the
        // caller.
        _log.debug("Performing blocking interaction: " + portlet.getHandle());
        initCookiesIfRequired(runtime);
        BlockingInteractionResponse response =
            _service.performBlockingInteraction(
                _registration, portlet, runtime, user, params, interaction);
        storeCookies(runtime, response);
        return response;
    }

    private void initCookiesIfRequired(RuntimeContext runtime)
            throws WebserviceException {
        // Any non-null protocol is handled as USER; cookies are fetched only while the runtime has
        // none, so they are reused across calls.
        CookieProtocol requiresInitCookie = getServiceDescription().requiresInitCookie();
        if (requiresInitCookie != null) {
            if (requiresInitCookie != CookieProtocol.USER) {
                _log.warn("Unsupported cookie protocol: " + requiresInitCookie + ", using " +
                    CookieProtocol.USER);
            }
            if (runtime.getCookies() == null) {
                runtime.setCookies(_service.initCookie(_registration));
            }
        }
    }

    private void storeCookies(RuntimeContext context,
            MarkupResponse response) {
        // Runtime cookies are copied onto the response session, creating one with a null id and no
        // expiry when the producer returned none.
        if (context.getCookies() != null) {
            if (response.getSession() == null) {
                response.setSession(new SessionContext(null, -1));
            }
            response.getSession().setCookies(context.getCookies());
        }
    }

    public void releaseSessions(Set<String> sessionIds) throws WebserviceException {
        _service.releaseSessions(_registration, sessionIds);
    }

    @Override
    public String toString() {
        return _service.getWsdlUrl().toString();
    }
}
