package com.belbelio.pm.test;

import com.belbelio.pm.HostConfig;
import com.belbelio.pm.InvalidRequestException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.portlet.PmPortletContext;
import com.belbelio.pm.portlet.PmPortletRequest;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.user.User;
import com.belbelio.pm.user.UserPrincipal;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.MockPortletRequest;

/**
 * Mock implementation of a specific live portal /portlet request. Fill it
 * with all values your code needs.
 *
 * @see com.belbelio.pm.portlet.PmRenderRequest
 * @see com.belbelio.pm.portlet.PmActionRequest
 */
public abstract class MockPmPortletRequest
    extends MockPortletRequest implements PmPortletRequest
{

    /** The currently delegated HTTP servlet request. */
    private HttpServletRequest _servletRequest;

    /** The current portlet id of this request. */
    private PortletId _portletId;


    /**
     * Creates this request based on given <var>context</var>, needed by
     * superclasses. Also the host and port of the currently delegated
     * {@link #_servletRequest} will get set in the host config.
     */
    protected MockPmPortletRequest(PmPortletContext context) {
        // The portal context is taken from the given portlet context.
        super(context.getPortalContext(), context);
        // The servlet request is backed by the context's servlet context. The host config is built
        // from that request's local name and port, so the portal URL matches the request.
        _servletRequest = new MockHttpServletRequest(context.getServletContext());
        setHostConfig(
            new MockHostConfig(
                _servletRequest.getLocalName(), _servletRequest.getLocalPort()));
    }


    /**
     * Sets the <var>config</var> of this active request - this does only
     * have influence of further methods calls and not of already retrieved
     * return values.
     */
    public void setHostConfig(HostConfig config) {
        try {
            // The portal URL is built from the servlet request current at call time and handed
            // over with it.
            RequestUtil.setPortalUrl(getServletRequest(), new PortalUrl(config, getServletRequest()));
        } catch (InvalidRequestException e) {
            // InvalidRequestException is reported without its cause, while the IOException is kept
            // as cause.
            throw new IllegalArgumentException("Host config incompatible to request");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read host config", e);
        }
    }

    public String getParameter(String name, String defaultValue) {
        String value = super.getParameter(name);
        // Falls back only when the parameter is absent; an empty value is returned as is.
        return value == null ? defaultValue : value;
    }

    public int getParameter(String name, int defaultValue)
        throws NumberFormatException
    {
        // The default makes a round trip through String. A set value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(getParameter(name, String.valueOf(defaultValue)));
    }

    public PortalUrl getPortalUrl() {
        return RequestUtil.getPortalUrl(this);
    }

    public PortletId getPortletId() {
        return _portletId;
    }

    /**
     * Sets the portlet id of this request. This does not influence other
     * request parts like the content.
     */
    public void setPortletId(PortletId id) {
        _portletId = id;
    }

    public User getUser() {
        Principal user = getUserPrincipal();
        // Only a UserPrincipal carries a User. Any other principal, or none, gives null.
        if (user instanceof UserPrincipal) {
            return ((UserPrincipal) user).getUser();
        } else {
            return null;
        }
    }

    @Override
    public String getRemoteUser() {
        // Falls back to the principal's name. For a user set by setUser, that is the user's login.
        String result = super.getRemoteUser();
        if (result == null) {
            Principal user = getUserPrincipal();
            if (user != null) {
                result = user.getName();
            }
        }
        return result;
    }

    public boolean isUserInRole(String role) {
        // Assumes any principal is a UserPrincipal, as setUser sets. Without a principal, no role
        // matches.
        UserPrincipal user = (UserPrincipal)getUserPrincipal();
        return user == null ? false : user.getUser().getPermissions().contains(role);
    }

    /** Sets the user of this request */
    public void setUser(final User user) {
        // The principal reads the login on every call, so later changes to the user show through
        // getName.
        setUserPrincipal(new UserPrincipal() {
            public String getName() {
                return user.getLogin();
            }

            public User getUser() {
                return user;
            }
        });
    }

    /* HttpRequest methods **************************************************/

    public Object getAttribute(String name) {
        // Attributes live on the delegated servlet request, so this request and getServletRequest
        // share them.
        return _servletRequest.getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        return _servletRequest.getAttributeNames();
    }

    public void setAttribute(String name, Object value) {
        _servletRequest.setAttribute(name, value);
    }

    public HttpServletRequest getServletRequest() {
        return _servletRequest;
    }

    /**
     * Sets the HTTP servlet request, which will be returned within
     * {@link #getServletRequest()}.
     */
    public void setServletRequest(HttpServletRequest servletRequest) {
        // Later attribute access goes to the new request. Call setHostConfig again to build a
        // portal URL for it.
        _servletRequest = servletRequest;
    }

    /** Extended visibility. */
    @Override
    public Enumeration<Locale> getLocales() {
        return super.getLocales();
    }

}
