/*
 * Context for one publication that reads name.key first and falls back to .key shared by all
 * publications, so for shop and key locales it tries shop.locales, then .locales.
 */
package com.belbelio.pm.host;

import java.util.Properties;

class SingleHostContext extends AbstractHostContext {

	private static final long serialVersionUID = 603L;

	private Properties _properties;
	private String _name;


	SingleHostContext(Properties properties, String publicationName) {
		_name = publicationName;
		_properties = properties;
	}


	protected String getName() {
		return _name;
	}


	/** {@inheritDoc} */
	public String getInternalPathPrefix() {
		return "";
	}

	/** {@inheritDoc} */
	public String getProperty(String key) {
		return _properties.getProperty(_name + "." + key, _properties.getProperty("." + key));
	}

}
