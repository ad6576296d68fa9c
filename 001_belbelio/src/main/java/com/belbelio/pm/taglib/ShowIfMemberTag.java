package com.belbelio.pm.taglib;

import java.util.Collection;

/**
 * Show the tag if the current user is a member of at least one group. Use the argument
 * {@code negate} to negate the output of this tag.
 */
public class ShowIfMemberTag extends ShowIfWithUserToolTag {
	private static final long serialVersionUID = 650L;
	private Collection<String> _groups;

	public void setGroups(Collection<String> groups) {
		this._groups = groups;
	}

	@Override
	protected boolean getShowBody() {
		// _groups is still null if the attribute was omitted, and it is passed on as it is.
		return getUserTool().hasPermission(_groups);
	}
}
