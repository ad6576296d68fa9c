/*
 * Exposes a host's settings: typed property lookups with defaults, scheme-dependent host and port
 * chosen by an https flag, and the supported locales.
 */
package com.belbelio.pm;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

public interface HostContext extends Serializable {
    /**
     * Interface constants are implicitly public, static and final.
     */
    Locale DEFAULT_LOCALE = Locale.ENGLISH;


    String getInternalPathPrefix();


    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    int getProperty(String key, int defaultValue);

    boolean getProperty(String key, boolean defaultValue);


    boolean isEnabled(boolean https);


    String getHost(boolean https);

    int getPort(boolean https);


    Set getLocales();

    /**
     * Takes a requested locale and returns one this host accepts.
     */
    Locale getValidLocale(Locale l);
}
