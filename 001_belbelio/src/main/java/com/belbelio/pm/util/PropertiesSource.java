/*
 * Supplies properties and tells whether they changed since the last check.
 */
package com.belbelio.pm.util;

import java.io.IOException;
import java.util.Properties;

public interface PropertiesSource {
    public Properties getProperties() throws IOException;

    public boolean hasChanged();
}
