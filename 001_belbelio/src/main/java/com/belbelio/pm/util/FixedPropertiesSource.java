/*
 * Hands out the Properties instance it was built with and never reports a change, for properties
 * that are not reloaded.
 */
package com.belbelio.pm.util;

import java.util.Properties;

public class FixedPropertiesSource implements PropertiesSource {
    //-- members -------------------------------------------------------------

    private Properties _properties;

    //-- constructors --------------------------------------------------------

    public FixedPropertiesSource(Properties properties) {
        _properties = properties;
    }

    //-- PropertiesSource methods --------------------------------------------


    public Properties getProperties() {
        return _properties;
    }


    public boolean hasChanged() {
        return false;
    }
}
