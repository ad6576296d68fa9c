/*
 * Gives templates the login, permissions and attributes of either a fixed user or the user found
 * in a request. Request-bound tools read a user-info map first and leave permission checks to the
 * AuthorizationManager.
 */
package com.belbelio.pm.doc;

import com.belbelio.pm.user.AuthorizationManager;
import com.belbelio.pm.user.User;
import com.belbelio.pm.util.RequestUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Tool for Velocity to access user related information.
 */
public class UserTool {

	public static final String VELOCITY_KEY = "user";

	private final HttpServletRequest _request;
	private final Map<String, String> _userInfo;
	private final AuthorizationManager _authorizationManager;
	private final User _user;

	public UserTool(HttpServletRequest request, Map<String, String> userInfo,
			AuthorizationManager authorizationManager) {
		_request = request;
		_userInfo = userInfo;
		_authorizationManager = authorizationManager;
		_user = null;
	}

	/**
	 * Tool bound to a fixed user, without request (e.g. for e-mail templates).
	 */
	public UserTool(User user) {
		_request = null;
		_userInfo = null;
		_authorizationManager = null;
		_user = user;
	}


	public String getLogin() {
	  User user = getUser();
	  return user == null ? null : user.getLogin();
	}

	public Set<String> getPermissions() {
	  User user = getUser();
	  return user == null ? Collections.<String>emptySet() : user.getPermissions();
	}

	public Object get(String key) {
		// The map wins; user attributes are read only when it has no value or, for a fixed user,
		// no map exists.
		Object result = _userInfo == null ? null : _userInfo.get(key);
		if (result == null) {
		  User user = getUser();
			if (user != null) {
				try {
					result = user.getAttribute(key);
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return result;
	}

	public boolean isLoggedIn() {
    return getUser() != null;
	}

	public boolean hasPermission(Collection<String> permissions) {
	  // A null argument is treated as asking for no permissions.
	  if (permissions == null) {
	    permissions = Collections.emptySet();
	  }
	  // Checked locally: an anonymous user passes only when nothing is asked, and a logged-in user
	  // needs at least one of the given permissions, so an empty set gives false.
	  if (_authorizationManager == null) {
		  User user = getUser();
		  if (user == null) {
		    return permissions.isEmpty();
		  }
	    Set<String> intersection = new HashSet<String>(permissions);
	    intersection.retainAll(user.getPermissions());
	    return !intersection.isEmpty();
	  }
		// The manager gets its own copy of the permissions.
		return _authorizationManager.isAuthorized(_request,
				new HashSet<String>(permissions));
	}

  /**
   * The fixed user, or else looked up from the request on every call, not cached.
   */
  private User getUser() {
    return _request == null ? _user : RequestUtil.getUser(_request);
  }

}
