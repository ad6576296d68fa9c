/*
 * Grants a request when any configured authorizer accepts it for the given permissions, asking
 * them in list order and stopping at the first that accepts; with no authorizers, which is the
 * no-argument constructor's default, every request is refused.
 */
package com.belbelio.pm.user;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthorizationManager implements AuthorizationManager {
	private List<? extends Authorizer> _authorizers;

	public DefaultAuthorizationManager() {
		this(Collections.<Authorizer> emptyList());
	}

	public DefaultAuthorizationManager(List<? extends Authorizer> authorizers) {
		_authorizers = authorizers;
	}

	public void setAuthorizers(List<? extends Authorizer> authorizers) {
		_authorizers = authorizers;
	}

	public boolean isAuthorized(HttpServletRequest request, Set<String> permissions) {
		for (Authorizer authorizer : _authorizers) {
			if (authorizer.isAuthorized(request, permissions)) {
				return true;
			}
		}
		return false;
	}
}
