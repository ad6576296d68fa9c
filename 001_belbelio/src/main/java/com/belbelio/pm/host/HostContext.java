package com.belbelio.pm.host;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * This interface represents a http hostcontext as it is defined in the properties file.
 * For each publication we have a http hostcontext
 */
public interface HostContext extends Serializable {

	/**
	 * If no locales are configured
	 * then use this locale
	 */
	public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	/**
	 * For single host this will return "" else default prefix
	 * the prefix must start with a "/"
	 * @return method returns the internal path prefix of this hostcontext
	 */
	public String getInternalPathPrefix();

	/**
	 * 
	 * @param key The name of the key
	 * @return Method returns the content of property with given key, 
	 * else if there is no such property returns null
	 */
	public String getProperty(String key);

	/**
	 * 
	 * @param key the name of the key
	 * @param defaultValue if there is no property with given key then return this
	 * @return the content of property with this name else returns defaultValue
	 */
	public String getProperty(String key, String defaultValue);

	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return if there is content it will be transformed to int 
	 * if there is any properties content of given key then it will be returned as int
	 * else the default value will be returned
	 */
	public int getProperty(String key, int defaultValue);

	/**
	 * 
	 * @param key the name of the key
	 * @param defaultValue if there is no entry for the key
	 * @return if there is any properties content of given key then it will be returned as boolean
	 * else the default value will be returned
	 */
	public boolean getProperty(String key, boolean defaultValue);

	/**
	 * 
	 * @param secure true if ssl is enabled
	 * @return true if hostcontext is enabled else false
	 */
	public boolean isEnabled(boolean secure);

	/**
	 * returns the host name from the properties
	 * @param secure true if ssl is enabled
	 * @return <b>Method returns the host</b> defined under the key
	 * <b>&lt;scheme&gt;.host</b>, where the scheme is chosen by {@code secure}.
	 */
	public String getHost(boolean secure);

	/**
	 * @param secure Secure
	 * @return port
	 */
	public int getPort(boolean secure);

	/**
	 * The preferred Locale list will be used to get 
	 * the first locale that is supported by this host context.
	 * If no locale was found then the default locale will be returned
	 * @param preferredLocales List of preferred locales
	 * @return <b>any</b> local code that is supported, 
	 * defined in the property file with the <b>locales</b> key
	 */
	public Locale getValidLocale(List<Locale> preferredLocales);

}
