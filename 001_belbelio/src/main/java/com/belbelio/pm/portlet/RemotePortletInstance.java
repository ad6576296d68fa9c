/*
 * Portlet instance backed by a remote WSRP producer reached through Webservice. The producer's
 * PortletDescription answers the mode, window state, MIME type, locale and title queries.
 * processAction performs a blocking interaction and renderMarkup fetches markup, and both pass
 * through handleMarkupResponse. That method tracks the remote session and wraps any markup in a
 * RemoteMarkupCache. The cache keeps the navigational state it was rendered for and, when the
 * producer asks for it, rewrites URLs on each read using a UrlRewriter that prepareMarkup
 * attaches. _remoteSession and _portlet are mutable state carried between calls.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.util.RequestUtil;
import com.belbelio.pm.wsrp.BlockingInteractionResponse;
import com.belbelio.pm.wsrp.InteractionParams;
import com.belbelio.pm.wsrp.MarkupContext;
import com.belbelio.pm.wsrp.MarkupParams;
import com.belbelio.pm.wsrp.MarkupResponse;
import com.belbelio.pm.wsrp.PortletDescription;
import com.belbelio.pm.wsrp.PortletUrlRewriter;
import com.belbelio.pm.wsrp.RuntimeContext;
import com.belbelio.pm.wsrp.SessionContext;
import com.belbelio.pm.wsrp.UrlRewriter;
import com.belbelio.pm.wsrp.UserContext;
import com.belbelio.pm.wsrp.Webservice;
import com.belbelio.pm.wsrp.WebserviceException;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.UnavailableException;
import javax.portlet.WindowState;

class RemotePortletInstance extends PortletInstance {
	private final Webservice _service;
	private final PortletDescription _description;
	private final String _resourceUrlPrefix;
	/**
	 * Remote session from the latest response that carried one; it is passed in every
	 * RuntimeContext and cleared by reset.
	 */
	private SessionContext _remoteSession;
	/**
	 * Starts with the portlet name as its handle. processAction replaces it when the producer
	 * returns a new handle, and stores any returned state on it.
	 */
	private com.belbelio.pm.wsrp.PortletContext _portlet;
	
	public RemotePortletInstance(PortletId id, PmPortletContext context,
			Webservice service, String resourceUrlPrefix, boolean describeWebserviceOnStartup)
			throws UnavailableException {
		// The description is fetched before delegating, so an unknown portlet or a failed service
		// description aborts construction. This constructor creates no markup cache.
		this(id, context, service, getDescription(id, service),
				resourceUrlPrefix, null);
		if (describeWebserviceOnStartup) {
			_log.debug("WSRP portlet " + id + ": " + _description);
		} else {
			_log.debug("WSRP portlet " + id);
		}
	}
	
	/**
	 * Takes the description and cache directly, without contacting the service. A group id is only
	 * logged and ignored.
	 */
	RemotePortletInstance(PortletId id, PmPortletContext context, Webservice service,
			PortletDescription description, String resourceUrlPrefix, RemoteMarkupCache cache) {
		super(id, context, cache);
		_service = service;
		_description = description;
		_resourceUrlPrefix = resourceUrlPrefix;
		_portlet = new com.belbelio.pm.wsrp.PortletContext(id.getPortletName());
		if (_description.usesMethodGet()) {
			_log.warn("Remote portlet uses method GET as form action, this may cause problems");
		}
		if (_description.getGroupId() != null) {
			_log.warn("Remote portlet uses producer mediated sharing - group ignored: "
					+ _description.getGroupId());
		}
	}
	
	private static PortletDescription getDescription(PortletId id, Webservice service)
			throws UnavailableException {
		try {
			// Any WebserviceException becomes an UnavailableException carrying only a message
			// naming the portlet.
			PortletDescription portlet = service.getServiceDescription().getOfferedPortlet(
					id.getPortletName());
			if (portlet == null) {
				throw new UnavailableException("Unknown portlet " + id);
			}
			return portlet;
		} catch (WebserviceException e) {
			throw new UnavailableException("Cannot fetch service description for " + id);
		}
	}
	
	String getHandle() {
		return _portlet.getHandle();
	}
	
	@Override
	protected Set<Locale> getValidLocales() {
		return _description.getLocales();
	}
	
	@Override
	public boolean isPortletModeAllowed(PortletMode portletMode) {
		// Both the base policy and the producer must accept the mode.
		return super.isPortletModeAllowed(portletMode) && checkRemotePortletMode(portletMode);
	}
	
	private boolean checkRemotePortletMode(PortletMode portletMode) {
		// VIEW is accepted on the remote side even if the description omits it.
		return _description.getPortletModes().contains(portletMode)
				|| PortletMode.VIEW.equals(portletMode);
	}
	
	@Override
	public boolean supportsMimeType(String mimeType) {
		return _description.supportsMimeType(mimeType);
	}
	
	@Override
	public boolean isWindowStateAllowed(WindowState windowState) {
		return super.isWindowStateAllowed(windowState) && checkRemoteWindowState(windowState);
	}
	
	private boolean checkRemoteWindowState(WindowState windowState) {
		// NORMAL is accepted on the remote side even if the description omits it.
		return _description.getWindowStates().contains(windowState)
				|| WindowState.NORMAL.equals(windowState);
	}
	
	@Override
	protected String getPortletName(Locale locale) {
		return _description.getAnyDisplay().get(locale);
	}
	
	SessionContext getRemoteSession() {
		return _remoteSession;
	}
	
	UrlRewriter getUrlRewriter() {
		// Casts the cache to RemoteMarkupCache and returns the rewriter that prepareMarkup
		// attached.
		return ((RemoteMarkupCache) getMarkupCache()).getUrlRewriter();
	}
	
	@Override
	public boolean supportsInstance() {
		return false;
	}
	
	@Override
	public boolean supportsNestedContent() {
		return false;
	}
	
	@Override
	protected void processAction(PmActionRequest request, PmActionResponse response)
			throws PortletException, IOException {
		Principal user = request.getUserPrincipal();
		// Anonymous requests send no UserContext, and the RuntimeContext flag records whether a
		// user is present.
		UserContext userContext = user == null ? null : new UserContext(user.getName(),
				RequestUtil.getUserInfo(request));
		MarkupParams markupParams = new MarkupParams(getPortalContext(), request);
		RuntimeContext runtimeContext = new RuntimeContext(getId(), user != null, _remoteSession);
		InteractionParams interaction = new InteractionParams(request,
				_description.hasUserSpecificState());
		BlockingInteractionResponse interactionResponse = _service.performBlockingInteraction(
				_portlet, runtimeContext, userContext, markupParams, interaction);
		// A producer redirect skips markup, mode, state and portlet-context handling. Navigational
		// state is still applied below.
		if (interactionResponse.getRedirectUrl() != null) {
			response.sendRedirect(interactionResponse.getRedirectUrl().toASCIIString());
		} else {
			// The cache is built with the new mode and state so it matches the view it will serve.
			// It is null when the response carries no markup.
			MarkupCache cache = handleMarkupResponse(request, interactionResponse,
					interactionResponse.getPortletMode(), interactionResponse.getWindowState());
			if (getMarkupCache() != null) {
				getMarkupCache().set(cache);
			}
			if (interactionResponse.getPortletMode() != null) {
				response.setPortletMode(interactionResponse.getPortletMode());
			}
			if (interactionResponse.getWindowState() != null) {
				response.setWindowState(interactionResponse.getWindowState());
			}
			// A returned handle means the producer cloned the portlet, so the new context replaces
			// the old one. The returned state is applied even when no handle came back.
			if (interactionResponse.getPortletContext() != null) {
				if (interactionResponse.getPortletContext().getHandle() != null) {
					_portlet = new com.belbelio.pm.wsrp.PortletContext(interactionResponse.getPortletContext()
							.getHandle());
					_log.debug("Cloned handle: " + _portlet.getHandle());
				}
				_portlet.setState(interactionResponse.getPortletContext().getState());
			}
		}
		// Sent as a render parameter so the next render carries it and the cache can compare
		// against it.
		if (interactionResponse.getNavigationalState() != null) {
			response.setRenderParameter(RemoteMarkupCache.NAVIGATIONAL_STATE_PARAM,
					interactionResponse.getNavigationalState());
		}
	}
	
	@Override
	protected void prepareMarkup(MarkupCache cache, PmRenderRequest request,
			PmRenderResponse response) {
		// A rewriter is built for each render, only when the cache needs one, from the current
		// response, the resource URL prefix and the portal URL.
		if (((RemoteMarkupCache) cache).needsUrlRewriter()) {
			((RemoteMarkupCache) cache).setUrlRewriter(new PortletUrlRewriter(response,
					_resourceUrlPrefix, request.getPortalUrl()));
		}
		
	}
	
	@Override
	protected MarkupCache renderMarkup(PmRenderRequest request, PmRenderResponse response)
			throws PortletException, IOException {
		// The result is discarded. The call is kept for its check, which throws
		// UnavailableException when the producer no longer offers this portlet or the description
		// cannot be fetched.
		getDescription(getId(), _service);
		Principal user = request.getUserPrincipal();
		RuntimeContext runtimeContext = new RuntimeContext(getId(), user != null, _remoteSession);
		UserContext userContext = user == null ? null : new UserContext(user.getName(),
				RequestUtil.getUserInfo(request));
		MarkupParams markupParams = new MarkupParams(getPortalContext(), request);
		MarkupResponse markupResponse = _service.getMarkup(_portlet, runtimeContext,
				userContext, markupParams);
		// Null mode and state make the cache take them from the request.
		return handleMarkupResponse(request, markupResponse, null, null);
	}
	
	private MarkupCache handleMarkupResponse(PortletRequest request, MarkupResponse markup,
			PortletMode newMode, WindowState newState) throws IOException {
		if (markup.getSession() != null) {
			// A session without an id only merges its cookies into the held session. Any other
			// returned session, including one without an id when none is held, replaces
			// _remoteSession.
			if (markup.getSession().getSessionId() == null && _remoteSession != null) {
				_remoteSession.setCookies(markup.getSession().getCookies());
			} else {
				_remoteSession = markup.getSession();
				if (markup.getSession().getSessionId() != null) {
					_log.debug("New remote session: " + _remoteSession.getSessionId());
				}
			}
		}
		return createMarkupCache(markup, request, newMode, newState);
	}
	
	private RemoteMarkupCache createMarkupCache(MarkupResponse response, PortletRequest request,
			PortletMode newMode, WindowState newState)
			throws IOException {
		MarkupContext markup = response.getMarkup();
		if (markup == null) {
			return null;
		}
		_log.debug("MIME-Type: " + markup.getMimeType());
		String mimeType = HttpUtil.getMimeType(markup.getMimeType());
		String content;
		// Binary markup is decoded with the charset named in its MIME type; otherwise the string
		// markup is used.
		if (markup.getMarkupBinary() == null) {
			content = markup.getMarkupString();
		} else {
			content = new String(markup.getMarkupBinary(), HttpUtil.getCharset(markup.getMimeType()));
		}
		_log.debug("Content: " + content);
		// Taken from the request, not the response, so the cache records the state it was rendered
		// for.
		String navigationalState = request.getParameter(RemoteMarkupCache.NAVIGATIONAL_STATE_PARAM);
		PortletMode mode = newMode == null ? request.getPortletMode() : newMode;
		WindowState state = newState == null ? request.getWindowState() : newState;
		return new RemoteMarkupCache(getId(), mimeType, content, mode, state,
				markup.requiresUrlRewriting(), markup.getPreferredTitle(), navigationalState,
				markup.getCacheControl());
	}
	
	@Override
	protected void reset() throws IOException, PortletException {
		// Drops the remote session so the next request starts without one. The portlet handle and
		// its state are kept.
		super.reset();
		_remoteSession = null;
	}
	
	/**
	 * Markup cache that also carries navigational state and a URL-rewrite flag, both of which feed
	 * validity checks and markup reads.
	 */
	static class RemoteMarkupCache extends MarkupCache {
		public static final String NAVIGATIONAL_STATE_PARAM = "wsrp:navigationalState";
		
		private final PortletId _id;
		private boolean _requireRewrite;
		private String _navigationalState;
		private UrlRewriter _urlRewriter;
		
		protected RemoteMarkupCache(PortletId id, String mimeType, String markup,
				PortletMode portletMode, WindowState windowState, boolean requireRewrite,
				String preferredTitle, String navigationalState, CacheControl cacheControl) {
			super(mimeType, markup, portletMode, windowState, preferredTitle, cacheControl);
			_id = id;
			_requireRewrite = requireRewrite;
			_navigationalState = navigationalState;
		}
		
		@Override
		public boolean isValid(RenderRequest request) {
			return super.isValid(request) && isNavigationalStateValid(request
					.getParameter(NAVIGATIONAL_STATE_PARAM));
		}
		
		private boolean isNavigationalStateValid(String navigationalState) {
			// Null matches only an absent parameter: a cache holding "a" is valid for "a", but not
			// for a missing parameter or "b".
			if (_navigationalState == null) {
				return navigationalState == null;
			}
			return _navigationalState.equals(navigationalState);
		}
		
		@Override
		public String getMarkup() throws IOException {
			// Rewrites on every read and relies on prepareMarkup having attached a rewriter first.
			if (_requireRewrite) {
				return _urlRewriter.rewrite(super.getMarkup(), _id);
			} else {
				return super.getMarkup();
			}
		}
		
		public String getNavigationalState() {
			return _navigationalState;
		}
		
		boolean needsUrlRewriter() {
			return _requireRewrite;
		}
		
		void setUrlRewriter(UrlRewriter urlRewriter) {
			_urlRewriter = urlRewriter;
		}
		
		public UrlRewriter getUrlRewriter() {
			return _urlRewriter;
		}
		
		@Override
		protected void set(MarkupCache cache) {
			// Copies navigational state and the rewrite flag from the new cache but keeps the
			// current rewriter. A null cache leaves both fields unchanged.
			super.set(cache);
			if (cache != null) {
				_navigationalState = ((RemoteMarkupCache) cache)._navigationalState;
				_requireRewrite = ((RemoteMarkupCache) cache)._requireRewrite;
			}
		}
	}
}
