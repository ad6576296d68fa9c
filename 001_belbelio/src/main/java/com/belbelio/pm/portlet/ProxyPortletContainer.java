/*
 * Routes each portlet request by the portlet's context path: the path is first mapped to a context
 * URL, and then the request is handled locally, by another web application on this server, by a
 * remote HTTP server, or through a WSRP producer. WSRP paths stay on the local container path, but
 * createPortletInstance gives them a RemotePortletInstance backed by a Webservice. Those
 * Webservice objects are built from the WSRP path mapping when this container's own application
 * context is refreshed, and closed and dropped when it closes. Removing a portlet instance from a
 * session releases its producer session. The configuration setters must be called before
 * afterPropertiesSet, which copies the settings into the remote dispatcher.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.licensekey.License;
import com.belbelio.libs.licensekey.LicenseListener;
import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.wsrp.BlockingInteractionResponse;
import com.belbelio.pm.wsrp.InteractionParams;
import com.belbelio.pm.wsrp.MarkupParams;
import com.belbelio.pm.wsrp.MarkupResponse;
import com.belbelio.pm.wsrp.RegistrationData;
import com.belbelio.pm.wsrp.RuntimeContext;
import com.belbelio.pm.wsrp.ServiceDescription;
import com.belbelio.pm.wsrp.SessionContext;
import com.belbelio.pm.wsrp.UserContext;
import com.belbelio.pm.wsrp.WSRPService;
import com.belbelio.pm.wsrp.Webservice;
import com.belbelio.pm.wsrp.WebserviceException;
import com.belbelio.pm.wsrp.WebserviceUnavailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.UnavailableException;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Adds context, remote and WSRP routing on top of the local container, and falls back to the
 * superclass for any portlet that none of these claims.
 */
public class ProxyPortletContainer extends LocalPortletContainer {

	/**
	 * Used for context URLs that start with "/"; it gets its servlet context in
	 * afterPropertiesSet.
	 */
	private final ContextDispatcher _contextDispatcher = new ContextDispatcher();
	/**
	 * Used for any other mapped context URL not listed as WSRP, which is parsed as an absolute URL
	 * when a dispatch is made.
	 */
	private final RemoteDispatcher _remoteDispatcher = new RemoteDispatcher();
	/**
	 * Portlet context path to context URL; a path with no entry is used unchanged.
	 */
	private Properties _portletPathMapping = new Properties();
	/**
	 * WSRP path to WSDL URL string; a key here never gets a dispatcher and is served through a
	 * Webservice instead.
	 */
	private Properties _wsrpPathMapping = new Properties();
    /**
     * Filled only on this context's refresh event and emptied on its close; writes and iterations
     * lock the map itself.
     */
    private final Map<String, Webservice> _wsrpServiceByPath =
            new HashMap<String, Webservice>();
    /**
     * Passed unchanged to every WSRPService that is created.
     */
    private long _webserviceRefreshInterval = 0;
    private boolean _describeWebserviceOnStartup = false;
    /**
     * Appended to the request's context path to form the resource URL prefix given to remote
     * instances.
     */
    private String _wsrpResourceUrlPrefix = "/com.belbelio.wsrp.resource";
    /**
     * Both the total limit and the per-host limit of the remote connection pool.
     */
    private int _maxConnections = 10;
    /**
     * In seconds, as RemoteDispatcher treats it; also passed to each WSRPService.
     */
    private int _connectionTimeout = 10;
	private int _timeout = 60;

	public void setPortletPathMapping(Properties mapping) {
		_portletPathMapping = mapping;
	}

    public void setMaxRemoteConnections(int max) {
        _maxConnections = max;
    }

	public void setConntectionTimeout(int timeout) {
		_connectionTimeout = timeout;
	}

	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

    public void setWsrpPathMapping(Properties mapping) {
        _wsrpPathMapping = mapping;
    }

    public void setWebserviceRefreshInterval(long interval) {
        _webserviceRefreshInterval = interval;
    }

    public void setDescribeWebserviceOnStartup(boolean describe) {
        _describeWebserviceOnStartup = describe;
    }

    public void setWsrpResourceUrlPrefix(String prefix) {
        _wsrpResourceUrlPrefix = prefix;
    }

    @Override
    public void afterPropertiesSet() {
	    // The superclass must finish first so that getServletContext returns the context handed to
	    // the context dispatcher.
	    super.afterPropertiesSet();
	    _contextDispatcher.setServletContext(getServletContext());
        // Values are copied once here, so later setter calls do not reach the remote dispatcher,
        // though new WSRPService objects still read the current fields.
        _remoteDispatcher.setMaxConnections(_maxConnections);
        _remoteDispatcher.setConnectionTimeout(_connectionTimeout);
        _remoteDispatcher.setTimeout(_timeout);
    }

    @Override
	protected PortletInstance createPortletInstance(HttpServletRequest req, PortletId id)
			throws UnavailableException {
		_log.debug("create portlet instance: " + id);
		// Only paths that got a Webservice at refresh time are found here.
		Webservice service = _wsrpServiceByPath.get(id.getContextPath());
		_log.debug("webservice: " + id.getContextPath() + "=" + service);
        if (service != null) {
            try {
                // Resource URLs point back at this web application, for example "/portal" plus the
                // default prefix gives "/portal/com.belbelio.wsrp.resource".
                return new RemotePortletInstance(id, getPortletContext(), service,
                        req.getContextPath() + _wsrpResourceUrlPrefix, _describeWebserviceOnStartup);
            } catch (PortletException e) {
                throw new UnavailableException("Canot create remote instance: " + e.getMessage());
            }
        }
        // A WSRP path whose WSDL URL was rejected, or that was not yet loaded by a refresh, fails
        // here instead of being treated as a local portlet.
        if (_wsrpPathMapping.containsKey(id.getContextPath()))
            throw new UnavailableException("WSRP not initialized: "
                    + _wsrpPathMapping.getProperty(id.getContextPath()));
        return super.createPortletInstance(req, id);
	}

	/**
	 * Returns the mapping's live key set, so it reflects later replacement of the mapping only
	 * until the setter swaps the object.
	 */
	public Set<?> getWebservicePaths() {
		return _wsrpPathMapping.keySet();
	}

	/**
	 * Returns null both when no Webservice exists for the path and when fetching the service
	 * description fails for any reason.
	 */
	public List<String> getPortletNames(String path) {
		Webservice service = _wsrpServiceByPath.get(path);
		if (service == null) return null;
		try {
			return service.getServiceDescription().getOfferedPortletHandles();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void renderPortlet(HttpServletRequest req, HttpServletResponse res, PortletId id,
	        RenderMode mode, String nestedContent, String language)
            throws IOException, PortletException {
		// A null dispatcher means the portlet is local or WSRP, and both are handled by the
		// superclass.
		PortletDispatcher dispatcher = getPortletDispatcher(req, id);
		if (dispatcher == null)
			super.renderPortlet(req, res, id, mode, nestedContent, language);
		else
			dispatcher.renderPortlet(req, res, id, getContextUrl(id), mode, nestedContent, language);
	}

	@Override
	public void processActionRequest(HttpServletRequest req, HttpServletResponse res,
	        RequestUrl url) throws IOException, PortletException {
		PortletId id = url.getPortletId();
		PortletDispatcher dispatcher = getPortletDispatcher(req, id);
		if (dispatcher == null)
			super.processActionRequest(req, res, url);
		else
			dispatcher.processActionRequest(req, res, url, getContextUrl(id));
	}

	@Override
	public void processRenderRequest(HttpServletRequest req, HttpServletResponse res,
	        RequestUrl url) throws IOException, PortletException {
		PortletId id = url.getPortletId();
		PortletDispatcher dispatcher = getPortletDispatcher(req, id);
		if (dispatcher == null)
			super.processRenderRequest(req, res, url);
		else
			dispatcher.processRenderRequest(req, res, url, getContextUrl(id));
	}

	@Override
	public void processResetRequest(HttpServletRequest req, HttpServletResponse res, RequestUrl url)
			throws IOException, PortletException {
		PortletId id = url.getPortletId();
		PortletDispatcher dispatcher = getPortletDispatcher(req, id);
		if (dispatcher == null)
			super.processResetRequest(req, res, url);
		else
			dispatcher.processResetRequest(req, res, url, getContextUrl(id));
	}

	/**
	 * A context URL of "." or one equal to this request's own context path means the portlet runs
	 * in this web application.
	 */
	PortletDispatcher getPortletDispatcher(HttpServletRequest req, PortletId id) {
		String contextUrl = getContextUrl(id);
		if (".".equals(contextUrl) || req.getContextPath().equals(contextUrl)) return null;
		return getPortletDispatcher(contextUrl);
	}

	private String getContextUrl(PortletId id) {
		String contextPath = id.getContextPath();
		String contextUrl = _portletPathMapping.getProperty(contextPath);

		if (contextUrl == null) {
			contextUrl = contextPath;
		} else {
			_log.debug("Mapped context path " + contextPath + " to " + contextUrl);
		}
		return contextUrl;
	}

    private PortletDispatcher getPortletDispatcher(String contextUrl) {
        // The mapped URL is checked against the WSRP keys, so a portlet path that maps onto a WSRP
        // path is also kept local.
        if (_wsrpPathMapping.containsKey(contextUrl)) return null;
        return contextUrl.startsWith("/")
                ? (PortletDispatcher) _contextDispatcher : (PortletDispatcher) _remoteDispatcher;
    }

    @Override
	protected PortletSession createPortletSession(HttpSession session) {
	    PortletSession portletSession = super.createPortletSession(session);
	    // Attaches a listener to every new portlet session so that producer sessions do not
	    // outlive the instances that opened them.
	    portletSession.setPortletInstanceListener(new PortletInstanceListener() {
            public void added(PortletInstance instance) {
            }

            // Each webservice path is compared with the instance's context path, so at most the
            // matching producer is asked to release the session. A failed release is only logged,
            // so removal still finishes.
            public void removed(PortletInstance instance) {
                _log.debug("Removed instance: " + instance);
                synchronized (_wsrpServiceByPath) {
                    for (Map.Entry<String, Webservice> entry : _wsrpServiceByPath.entrySet()) {
                        String sessionId = getSessionId(instance, entry.getKey());
                        if (sessionId != null) {
                            try {
                                entry.getValue().releaseSessions(Collections.singleton(sessionId));
                            } catch (Exception e) {
                                _log.warn("Cannot release session: " + sessionId, e);
                            }
                        }
                    }
                }
            }

            private String getSessionId(PortletInstance instance, String path) {
                if (instance.getId().getContextPath().equals(path)) {
                    // The cast holds only because the context path matched a WSRP path, and
                    // createPortletInstance builds RemotePortletInstance for exactly those paths.
                    SessionContext sessionContext = ((RemotePortletInstance) instance).getRemoteSession();
                    if (sessionContext != null && sessionContext.getSessionId() != null)
                        return sessionContext.getSessionId();
                }
                return null;
            }
        });
	    return portletSession;
	}

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Events from other application contexts are ignored, so a child or parent context closing
        // does not shut the producers down.
        if (event instanceof ContextClosedEvent
                && isOwnApplicationContext(((ContextClosedEvent) event).getApplicationContext())) {
            // Services are closed before the superclass handles the close event, and each is
            // removed even when its close throws.
            synchronized (_wsrpServiceByPath) {
                for (Iterator<?> i = _wsrpServiceByPath.values().iterator(); i.hasNext();) {
                    try {
                        ((Webservice) i.next()).close();
                    } catch (WebserviceException e) {
                        _log.error("Cannot close webservice: " + e.getMessage());
                    }
                    i.remove();
                }
            }
        }
        // The superclass sees the event between the WSRP teardown on close and the WSRP setup on
        // refresh.
        super.onApplicationEvent(event);
        if (event instanceof ContextRefreshedEvent
                && isOwnApplicationContext(((ContextRefreshedEvent) event).getApplicationContext())) {
            // A repeated refresh replaces the Webservice of each path without closing the previous
            // one.
            for (Iterator<?> i = _wsrpPathMapping.entrySet().iterator(); i.hasNext();) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
                try {
                    _log.info("WSRP: " + entry);
                    URL wsdlUrl = new URL((String) entry.getValue());
                    // Creating a LazyWebservice already tries to connect, but an unreachable
                    // producer leaves the path registered and retried on first use.
                    setWebservice((String) entry.getKey(), new LazyWebservice(wsdlUrl,
                            new LicenseRegistrationData(getPortletContext().getPortalContext())));
                } catch (MalformedURLException e) {
                    // A malformed WSDL URL leaves the path without a Webservice, so its portlets
                    // later fail with "WSRP not initialized".
                    _log.error("Ignoring WSRP due to invalid WSDL-URL: " + entry.getValue());
                }
            }
        }
    }

    /**
     * Locks the map so a put cannot interleave with the iterations in the listener and in the
     * close handling.
     */
    void setWebservice(String path, Webservice webservice) {
        synchronized (_wsrpServiceByPath) {
            _wsrpServiceByPath.put(path, webservice);
        }
    }

    /**
     * Delays building the WSRPService until it can be reached: every method goes through
     * getDelegate, which retries creation while the delegate is still null.
     */
    private class LazyWebservice implements Webservice {

        private final URL _wsdlUrl;
        private final RegistrationData _data;
        private Webservice _delegate;
        private boolean _describe;

        public LazyWebservice(URL wsdlUrl, RegistrationData data) {
            _wsdlUrl = wsdlUrl;
            _data = data;
            _delegate = null;
            // Copied at construction, so each service follows the flag as it was when the refresh
            // ran.
            _describe = _describeWebserviceOnStartup;
            // An unreachable producer only logs here, so construction succeeds and the next call
            // retries.
            try {
                getDelegate();
            } catch (WebserviceUnavailableException e) {
                _log.debug("Webservice unavailable: " + wsdlUrl);
            }
        }

        /**
         * Synchronized so that concurrent first calls build a single WSRPService. Because the
         * delegate is assigned before the description is fetched, describeWebservice runs at most
         * once per service, and a successful run clears the flag.
         */
        private synchronized Webservice getDelegate() throws WebserviceUnavailableException {
            if (_delegate == null) {
                _delegate = new WSRPService(_data, _wsdlUrl, _webserviceRefreshInterval,
                        _maxConnections, _connectionTimeout, _timeout);
                if (_describe)
                    _describe = !describeWebservice(_delegate);
            }
            return _delegate;
        }

        public URL getWsdlURL() {
            return _wsdlUrl;
        }

        public void close() throws WebserviceException {
            // Closing also goes through getDelegate, so a service that never connected is created
            // first, or it throws WebserviceUnavailableException.
            getDelegate().close();
        }

        public MarkupResponse getMarkup(com.belbelio.pm.wsrp.PortletContext portlet, RuntimeContext runtime,
                UserContext user, MarkupParams params) throws WebserviceException {
            return getDelegate().getMarkup(portlet, runtime, user, params);
        }

        public ServiceDescription getServiceDescription() throws WebserviceException {
            return getDelegate().getServiceDescription();
        }

        public BlockingInteractionResponse performBlockingInteraction(com.belbelio.pm.wsrp.PortletContext portlet,
                RuntimeContext runtime, UserContext user, MarkupParams params,
                InteractionParams interaction) throws WebserviceException {
            return getDelegate().performBlockingInteraction(portlet, runtime, user, params, interaction);
        }

        public void releaseSessions(Set<String> sessionIds) throws WebserviceException {
            getDelegate().releaseSessions(sessionIds);
        }

        /**
         * Only logs what the producer offers; custom modes and window states that the portal
         * context rejects are listed as unsupported but are not removed. Any exception, including
         * from the license check during registration, gives false.
         */
        private boolean describeWebservice(Webservice service) {
            try {
                ServiceDescription description = service.getServiceDescription();
                _log.info("Offered portlets: " + description.getOfferedPortletHandles());
                Set<Object> unsupported = new HashSet<Object>();
                for (PortletMode mode : description.getCustomPortletModes()) {
                    _log.debug("Producer portlet mode: " + CustomPortletMode.toString(mode));
                    if (!getPortletContext().getPortalContext().isValidPortletMode(mode))
                        unsupported.add(mode);
                }
                _log.info("Custom portlet modes: " + description.getCustomPortletModes()
                        + (unsupported.isEmpty() ? "" : " unsupported: " + unsupported));
                // The same set is reused for window states, so it must be emptied after the modes
                // are logged.
                unsupported.clear();
                for (WindowState state : description.getCustomWindowStates()) {
                    _log.debug("Producer window state: " + CustomWindowState.toString(state));
                    if (!getPortletContext().getPortalContext().isValidWindowState(state))
                        unsupported.add(state);
                }
                _log.info("Custom window states: " + description.getCustomWindowStates()
                        + (unsupported.isEmpty() ? "" : " unsupported: " + unsupported));
                return true;
            } catch (Exception e) {
                _log.warn("Cannot get service description of WSRP " + service.getWsdlURL());
                return false;
            }
        }
    }

    /**
     * Registration data whose consumer name is the license id; every use checks the license again,
     * so a license installed or changed later takes effect without a restart.
     */
    private class LicenseRegistrationData extends RegistrationData {

        LicenseRegistrationData(PmPortalContext context) {
            super(null, context);
        }

        @Override
        public String getConsumerName() {
            // Throws UnsupportedOperationException when there is no license or the license does
            // not validate.
            return getLicense().getId();
        }

        @Override
        public oasis.names.tc.wsrp.v1.types.RegistrationData toWsrpType() {
            // Called only for its check, so that an unlicensed consumer fails before the WSRP
            // registration type is built.
            getLicense();
            return super.toWsrpType();
        }

        /**
         * Reads the license from the servlet context on each call and validates it, turning a
         * missing or invalid license into an unchecked UnsupportedOperationException.
         */
        private License getLicense() {
            License license = LicenseListener.getLicense(getServletContext());
            if (license == null)
                throw new UnsupportedOperationException("WSRP not supported without license");
            try {
                license.validate();
                return license;
            } catch (InvalidLicenseException e) {
                throw new UnsupportedOperationException("WSRP not supported with invalid license");
            }
        }
    }
}
