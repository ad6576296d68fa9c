/*
 * Adds the WSRP user scope and validation tag to CacheControl's expiry, and can be built directly
 * or from a WSRP v1 CacheControl.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.CacheControl;

public class RemoteCacheControl extends CacheControl {
	private final String _userScope;
	private final String _validateTag;

    public RemoteCacheControl(int expires, String userScope, String validateTag) {
        super(expires);
        _userScope = userScope;
	    _validateTag = validateTag;
    }

	RemoteCacheControl(oasis.names.tc.wsrp.v1.types.CacheControl wsrpType) {
		this(wsrpType.getExpires(), wsrpType.getUserScope(), wsrpType.getValidateTag());
	}

	public String getUserScope() {
		return _userScope;
	}

	public String getValidateTag() {
		return _validateTag;
	}

	@Override
	public String toString() {
		// Joins scope and tag with a slash, then appends the superclass text with no separator.
		return _userScope + '/' + _validateTag + super.toString();
	}
}
