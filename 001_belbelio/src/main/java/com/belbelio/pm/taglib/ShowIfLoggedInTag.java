package com.belbelio.pm.taglib;

/**
 * Show the tag if the current user is logged in. Use the argument {@code negate} to negate the
 * output of this tag.
 */
public class ShowIfLoggedInTag extends ShowIfWithUserToolTag {

	private static final long serialVersionUID = 650L;

	@Override
	protected boolean getShowBody() {
		// A fresh UserTool is built per evaluation, so the state comes from the current request.
		return getUserTool().isLoggedIn();
	}

}
