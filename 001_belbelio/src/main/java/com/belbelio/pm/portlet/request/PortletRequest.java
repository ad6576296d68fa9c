/*
 * Adapts an HttpServletRequest and a PortletInstance to the portlet request API. Auth, session,
 * scheme and server queries go to the servlet request, while mode, window-state, MIME-type and
 * locale rules come from the instance. Parameters come from a RequestParams handed in by the
 * subclass. Attributes live on the servlet request, except USER_INFO, which is rebuilt from the
 * current user on each read and can't be set or removed. Preferences and the portlet session are
 * resolved lazily and cached, and each subclass decides through arePreferencesModifiable whether
 * preferences can be written.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.libs.collection.FilteredEnumeration;
import com.belbelio.libs.http.RequestParams;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PmPortalContext;
import com.belbelio.pm.portlet.PmPortletRequest;
import com.belbelio.pm.portlet.PmPortletSession;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.PortletInstance;
import com.belbelio.pm.user.User;
import com.belbelio.pm.util.RequestUtil;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Abstract because each concrete request type supplies its own parameter set and says whether
 * preferences may be modified.
 */
abstract class PortletRequest
        implements javax.portlet.PortletRequest, PmPortletRequest {

    private final HostContext _hostContext;
    private final HttpServletRequest _servletRequest;
    private final PortletInstance _instance;
    private final RequestParams _params;
    private final PmPortalContext _portalContext;
    /**
     * Neither cache is final: both stay null until first requested, then hold the resolved object
     * for the rest of this object's life.
     */
    private PortletPreferences _preferences;
    private PmPortletSession _session;

    protected PortletRequest(
            HostContext hostContext, HttpServletRequest request,
            PortletInstance instance, RequestParams params, PmPortalContext portalContext) {
        _hostContext = hostContext;
        _servletRequest = request;
        _instance = instance;
        _params = params;
        _portalContext = portalContext;
        _preferences = null;
        _session = null;
    }

    protected RequestParams getParams() {
        return _params;
    }

    public HttpServletRequest getServletRequest() {
        return _servletRequest;
    }

    public PortalUrl getPortalUrl() {
        return RequestUtil.getPortalUrl(this);
    }

    public PortletId getPortletId() {
        return _instance.getId();
    }

    public boolean isWindowStateAllowed(WindowState windowState) {
        return _instance.isWindowStateAllowed(windowState);
    }

    public boolean isPortletModeAllowed(PortletMode portletMode) {
        return _instance.isPortletModeAllowed(portletMode);
    }

    public PortletMode getPortletMode() {
        return _instance.getPortletMode();
    }

    public WindowState getWindowState() {
        return _instance.getWindowState();
    }

    public PortletPreferences getPreferences() {
        // Created once using the subclass's modifiability flag; later calls return the same
        // object, so changes made through it are seen by every caller on this request.
        if (_preferences == null) {
            _preferences = _instance.createPreferences(arePreferencesModifiable());
        }
        return _preferences;
    }

    protected abstract boolean arePreferencesModifiable();

    public PortalContext getPortalContext() {
        return _portalContext;
    }

    public Enumeration<?> getPropertyNames() {
        return Collections.enumeration(Collections.emptySet());
    }

    public String getProperty(String name) {
        return null;
    }

    public Enumeration<?> getProperties(String name) {
        return Collections.enumeration(Collections.emptySet());
    }

    public String getAuthType() {
        String type = _servletRequest.getAuthType();
        // Returns the HttpServletRequest constant itself when the container's string equals it, so
        // comparing the result with == against those constants works; any other value, including
        // null, passes through unchanged.
        if (HttpServletRequest.BASIC_AUTH.equals(type)) {
            return HttpServletRequest.BASIC_AUTH;
        } else if (HttpServletRequest.CLIENT_CERT_AUTH.equals(type)) {
            return HttpServletRequest.CLIENT_CERT_AUTH;
        } else if (HttpServletRequest.DIGEST_AUTH.equals(type)) {
            return HttpServletRequest.DIGEST_AUTH;
        } else if (HttpServletRequest.FORM_AUTH.equals(type)) {
            return HttpServletRequest.FORM_AUTH;
        } else {
            return type;
        }
    }

    public String getContextPath() {
        return RequestUtil.getContextPath(_servletRequest);
    }

    public String getRemoteUser() {
        return _servletRequest.getRemoteUser();
    }

    public Principal getUserPrincipal() {
        return RequestUtil.getUserPrincipal(_servletRequest);
    }

    public boolean isUserInRole(String role) {
        return _servletRequest.isUserInRole(role);
    }

    public boolean isSecure() {
        return _servletRequest.isSecure();
    }

    public Enumeration<String> getAttributeNames() {
        // USER_INFO is advertised only when a user principal exists, and servlet include
        // attributes are hidden.
        return new AttributeEnumeration(
                _servletRequest.getAttributeNames(), getUserPrincipal() != null);
    }

    public Object getAttribute(String name) {
        assertValidAttributeName(name);

        // USER_INFO is never stored on the servlet request: a fresh UserInfo is built from the
        // current user and the portal's attribute mapper on every call, or null is returned when
        // no user is found.
        if (name.equals(USER_INFO)) {
            User user = RequestUtil.getUser(_servletRequest);
            return user == null
                    ? null
                    : new UserInfo(user, _portalContext.getUserAttributeMapper());
        }
        return _servletRequest.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        assertValidAttributeName(name);

        // Writes to USER_INFO are rejected because getAttribute computes that value and would
        // ignore anything stored.
        if (name.equals(USER_INFO)) {
            throw new UnsupportedOperationException("User info must not be set");
        }

        // A null value removes the attribute, so setAttribute(name, null) has the same effect as
        // removeAttribute(name).
        if (value == null) {
            _servletRequest.removeAttribute(name);
        } else {
            _servletRequest.setAttribute(name, value);
        }
    }

    public void removeAttribute(String name) {
        assertValidAttributeName(name);

        if (name.equals(USER_INFO)) {
            throw new UnsupportedOperationException("User info must not be removed");
        }

        _servletRequest.removeAttribute(name);
    }

    public PortletSession getPortletSession() {
        return getPortletSession(true);
    }

    public PortletSession getPortletSession(boolean create) {
        // Only a non-null result is cached. A call with create false that finds no session leaves
        // the field null, so a later call with create true can still create one. A session without
        // the SESSION_KEY attribute also yields null.
        if (_session == null) {
            HttpSession session = _servletRequest.getSession(create);
            _session = session == null ? null : (PmPortletSession) session.getAttribute(
                    PmPortletSession.SESSION_KEY);
        }
        return _session;
    }

    public String getRequestedSessionId() {
        return _servletRequest.getRequestedSessionId();
    }

    public boolean isRequestedSessionIdValid() {
        // Passes false so that checking validity never creates a session; with no session the
        // answer is false.
        PmPortletSession session = (PmPortletSession) getPortletSession(false);
        return session == null ? false : session.isValid();
    }

    public String getResponseContentType() {
        Set<String> types = getAvailableMimeTypes();
        // Takes the first element of a HashSet, whose iteration order isn't defined, so with
        // several allowed types the choice is arbitrary; with none the result is null.
        return types.isEmpty() ? null : types.iterator().next();
    }

    public Enumeration<String> getResponseContentTypes() {
        return Collections.enumeration(getAvailableMimeTypes());
    }

    protected Set<String> getAvailableMimeTypes() {
        // Works on a new set so removing entries leaves the portal context's collection alone. The
        // result is the intersection of the portal's types and the instance's supported types: if
        // the portal offers text/html and text/xml and the instance supports only text/html, the
        // result is {text/html}.
        Set<String> availableContentTypes =
                new HashSet<String>(_portalContext.getAvailableContentTypes());
        for (Iterator<String> iterator = availableContentTypes.iterator(); iterator.hasNext(); ) {
            if (!_instance.supportsMimeType(iterator.next())) {
                iterator.remove();
            }
        }
        return availableContentTypes;
    }

    public Locale getLocale() {
        // The host context first picks from the requested locales, and that choice is then passed
        // to the instance, which yields the final locale.
        return _instance.getValidLocale(_hostContext.getValidLocale(getRequestedLocales()));
    }

    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(getRequestedLocales());
    }

    public String getScheme() {
        return _servletRequest.getScheme();
    }

    public String getServerName() {
        return _servletRequest.getServerName();
    }

    public int getServerPort() {
        return _servletRequest.getServerPort();
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(_params.getKeys());
    }

    public String getParameter(String name) {
        return _params.get(name);
    }

    public String[] getParameterValues(String name) {
        return _params.getValues(name);
    }

    public Map<String, String[]> getParameterMap() {
        return _params.getMap();
    }

    public String getParameter(String name, String defaultValue) {
        String value = getParameter(name);
        return value == null ? defaultValue : value;
    }

    public int getParameter(String name, int defaultValue) throws NumberFormatException {
        // A missing parameter falls back to the default through its string form. With default 5
        // and no parameter, "5" is parsed and 5 is returned; a present value "abc" throws
        // NumberFormatException.
        return Integer.parseInt(getParameter(name, String.valueOf(defaultValue)));
    }

    /**
     * Both getLocale and getLocales read through this hook, so an override changes both.
     */
    protected List<Locale> getRequestedLocales() {
        return Collections.list(_servletRequest.getLocales());
    }

    private void assertValidAttributeName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("attribute name must not be null");
        }
    }

    /**
     * Wraps the servlet attribute names, hiding those under the javax.servlet.include. prefix and,
     * when asked, reporting USER_INFO once before the rest.
     */
    public class AttributeEnumeration extends FilteredEnumeration<String> {

        private static final String PREFIX = "javax.servlet.include.";
        /**
         * Cleared once USER_INFO has been returned, which keeps it from being reported twice.
         */
        private boolean _addUserInfo;

        public AttributeEnumeration(Enumeration<String> names, boolean addUserInfo) {
            super(names);
            _addUserInfo = addUserInfo;
        }

        protected boolean accept(String item) {
            return !item.startsWith(PREFIX);
        }

        protected String replace(String item) {
            return item;
        }

        public boolean hasMoreElements() {
            // While USER_INFO is still pending there is a next element, even if the servlet
            // enumeration is empty.
            return _addUserInfo || super.hasMoreElements();
        }

        public String nextElement() throws NoSuchElementException {
            // the user info attribute is reported first, before the servlet attributes
            if (_addUserInfo) {
                _addUserInfo = false;
                return USER_INFO;
            } else {
                return super.nextElement();
            }
        }
    }
}
