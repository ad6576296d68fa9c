package com.belbelio.pm.user;

import com.belbelio.libs.util.Util;
import com.belbelio.pm.util.RequestUtil;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This wrapper sets some of the authentication attributes to the current user. The used attributes
 * are:
 * <ul>
 * <li>authentication type
 * <li>user principal
 * <li>user roles
 * </ul>
 */
public class AuthenticatedHttpServletRequest extends HttpServletRequestWrapper {

	/**
	 * Request attribute key to access the {@link User} object of the currently authenticated user.
	 * The value is a {@code byte[]} containing the serialized {@code User} object.
	 */
	public static final String KEY_USER = User.class.getName();

	private final String _authType;

	/**
	 * Create a new wrapper around req where authentication is based on user.
	 */
	public AuthenticatedHttpServletRequest(HttpServletRequest req, User user, String authType) {
		super(req);
		_authType = authType;
		// Stored on the wrapped request, so code holding the unwrapped request sees the user too.
		// The bytes are a snapshot, and later changes to user are not reflected.
		req.setAttribute(KEY_USER, Util.asBytes(user));
	}

	/**
	 * @return the authentication type as returned by {@link HttpServletRequest#getAuthType()}
	 */
	@Override
	public String getAuthType() {
		// A null authType keeps the wrapped request's value.
		return _authType == null ? super.getAuthType() : _authType;
	}

	/**
	 * Returns the current principal from the request object as {@link java.security.Principal}.
	 */
	@Override
	public Principal getUserPrincipal() {
		return RequestUtil.getUserPrincipal(this);
	}

	/**
	 * Determines whether the current principal from the request object belongs to the specified
	 * Role.
	 * 
	 * @return <code>true</code> if the the current principal belongs to the specified Role; else
	 *         <code>false</code> is returned.
	 */
	@Override
	public boolean isUserInRole(String role) {
		User user = RequestUtil.getUser(this);
		// No user means no role. A role matches only a permission with exactly the same name.
		return user == null ? false : user.getPermissions().contains(role);
	}
}
