/*
 * Context that reads keys directly from the given Properties, without any publication prefix, and
 * has an empty internal path prefix; SingleHostConfig uses it as its only context.
 */
package com.belbelio.pm.host;

import com.belbelio.libs.util.Util;

import java.util.Properties;

class RootContext extends AbstractHostContext {

	private static final long serialVersionUID = 603L;

	private Properties _properties;


	RootContext(Properties properties) {
		_properties = properties;
	}


	/** {@inheritDoc} */
	public String getProperty(String key) {
		return _properties.getProperty(key);
	}

	/** {@inheritDoc} */
	public String getInternalPathPrefix() {
		return "";
	}


	@Override
	public String toString() {
		return Util.getClassName(getClass()) + "[" + _properties + "]";
	}

}
