/*
 * Reads properties like SingleHostContext but uses "/" plus the publication name, such as /shop,
 * as its internal path prefix.
 */
package com.belbelio.pm.host;

import java.util.Properties;

class VirtualHostContext extends SingleHostContext {

	private static final long serialVersionUID = 603L;


	VirtualHostContext(Properties properties, String publicationName) {
		super(properties, publicationName);
	}


	/** {@inheritDoc} */
	public String getInternalPathPrefix() {
		return "/" + getName();
	}

}
