/*
 * Takes permissions from the user attached to the request; a request without a user yields an
 * empty set, so it carries no permissions.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.util.RequestUtil;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthorizer extends AbstractAuthorizer {

	@Override
	protected Set<String> getPermissions(HttpServletRequest request) {
		User user = RequestUtil.getUser(request);
		return user == null ? Collections.<String> emptySet() : user.getPermissions();
	}
}
