/*
 * Gives visibility tags a UserTool bound to the current request and the servlet context's
 * AuthorizationManager; subclasses decide in getShowBody from that tool.
 */
package com.belbelio.pm.taglib;

import com.belbelio.pm.Factory;
import com.belbelio.pm.doc.UserTool;
import com.belbelio.pm.user.AuthorizationManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for tags that access the {@code UserTool}.
 */
public abstract class ShowIfWithUserToolTag extends NegatableTag {

	protected final UserTool getUserTool() {
		AuthorizationManager authManager =
				Factory.getAuthorizationManager(pageContext.getServletContext());
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// A new tool is built on each call.
		return new UserTool(request, null, authManager);
	}
}
