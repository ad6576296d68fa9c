/*
 * Base host configuration holding one properties source, taken from a file or from fixed
 * Properties; the setter called last wins.
 */
package com.belbelio.pm;

import com.belbelio.pm.util.FilePropertiesSource;
import com.belbelio.pm.util.FixedPropertiesSource;
import com.belbelio.pm.util.PropertiesSource;

import java.io.File;
import java.util.Properties;

public abstract class AbstractHostConfig implements HostConfig {
	private PropertiesSource _propertiesSource;

	public void setConfigFile(String configFile) {
		_propertiesSource = new FilePropertiesSource(new File(configFile));
	}

	public void setProperties(Properties properties) {
		_propertiesSource = new FixedPropertiesSource(properties);
	}

	/**
	 * Null if neither setter has been called.
	 */
	protected PropertiesSource getPropertiesSource() {
		return _propertiesSource;
	}
}
