/*
 * Holds the source that subclasses read host properties from, set either from a config file path
 * or from a fixed Properties object.
 */
package com.belbelio.pm.host;

import com.belbelio.pm.HostConfig;
import com.belbelio.pm.util.FilePropertiesSource;
import com.belbelio.pm.util.FixedPropertiesSource;
import com.belbelio.pm.util.PropertiesSource;

import java.io.File;
import java.util.Properties;

public abstract class AbstractHostConfig implements HostConfig {

	/**
	 * Replaced by whichever setter ran last; null until one of them runs.
	 */
	private PropertiesSource _propertiesSource;


    public void setConfigFile(String configFile) {
		_propertiesSource = new FilePropertiesSource(new File(configFile));
	}

    public void setProperties(Properties properties) {
		_propertiesSource = new FixedPropertiesSource(properties);
    }


    protected PropertiesSource getPropertiesSource() {
		return _propertiesSource;
	}

}
