/*
 * Identifies a context by scheme, host and port, kept as three strings in a CompoundId with the
 * port as decimal text that getPort parses back.
 */
package com.belbelio.pm.host;

import com.belbelio.pm.util.CompoundId;

class ContextId extends CompoundId {

	public ContextId(String scheme, String host, int port) {
		super(new String[] { scheme, host, String.valueOf(port) });
	}


	public String getScheme() {
		return asArray()[0];
	}

	public String getHost() {
		return asArray()[1];
	}

	public int getPort() {
		return Integer.parseInt(asArray()[2]);
	}


	public String asUrl() {
		return getScheme() + "://" + getHost() + ":" + getPort();
	}


}
