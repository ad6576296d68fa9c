/*
 * Base for host contexts: subclasses supply the raw getProperty(key) lookup and the path prefix,
 * and this class builds typed lookups, per-scheme enable, host and port settings read from keys of
 * the form scheme.subkey, and the set of supported locales on top of it. The locale set is parsed
 * once on first use and then cached, and getValidLocale and the default locale both depend on its
 * order.
 */
package com.belbelio.pm.host;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.util.Util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

abstract class AbstractHostContext implements HostContext {

	private static final String SUBKEY_ENABLE = "enable";
	private static final String SUBKEY_HOST = "host";
	private static final String SUBKEY_PORT = "port";
	private static final String KEY_LOCALES = "locales";
	private static final long serialVersionUID = 12155454333L;

	private Set<Locale> _locales;


	//- HostContext ---------------------------------------------------------------------------

	/** {@inheritDoc} */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/** {@inheritDoc} */
	public int getProperty(String key, int defaultValue) {
		try {
			// A missing key reaches parseInt as null, which also throws NumberFormatException, so
			// both absent and non-numeric values give defaultValue.
			return Integer.parseInt(getProperty(key));
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** {@inheritDoc} */
	public boolean getProperty(String key, boolean defaultValue) {
		try {
			// A missing key gives defaultValue; Boolean.valueOf gives false for anything but
			// "true" in any case.
			String value = getProperty(key);
			return value == null ? defaultValue : Boolean.valueOf(value);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/** {@inheritDoc} */
	public boolean isEnabled(boolean secure) {
		// A context with no enable key for the scheme counts as disabled.
		return getProperty(getKey(SUBKEY_ENABLE, secure), false);
	}

	/** {@inheritDoc} */
	public String getHost(boolean secure) {
		return getProperty(getKey(SUBKEY_HOST, secure));
	}

	/** {@inheritDoc} */
	public int getPort(boolean secure) {
		// A missing or non-numeric port falls back to the scheme's default port from HttpUtil.
		return getProperty(getKey(SUBKEY_PORT, secure), HttpUtil.getDefaultPort(secure));
	}

	Set<Locale> getLocales() {
		if (_locales == null) {
			_locales = fetchLocales();
		}
		return _locales;
	}

	/** @param preferredLocales List of locales, ordered by preference. */
	public Locale getValidLocale(List<Locale> preferredLocales) {
		// Exact matches for all preferred locales are tried before any family fallback, so for
		// supported de, de_DE, en and preferred fr_FR, en_US the first loop finds nothing and the
		// second returns en via the family of en_US.
		for (Locale locale : preferredLocales) {
			if (getLocales().contains(locale)) {
				return locale;
			}
		}
		for (Locale locale : preferredLocales) {
			for (Locale localeFamily : getLocaleFamily(locale.toString())) {
				if (getLocales().contains(localeFamily)) {
					return localeFamily;
				}
			}
		}
		return getDefaultLocale();
	}


	ContextId getId(boolean secure) {
		// Null for a disabled scheme; ContextMap drops that key.
		return !isEnabled(secure)
				? null
				: new ContextId(
						HttpUtil.getScheme(secure),
						getHost(secure),
						getPort(secure));
	}

	@Override
	public String toString() {
		return Util.getClassName(getClass()) + "[" + getServer(false) + ", "
				+ getServer(true) + ", " + getLocales() + "]";
	}


	private String getServer(boolean secure) {
		return isEnabled(secure) ? getHost(secure) + ":" + getPort(secure) : "---";
	}

	private Locale getDefaultLocale() {
		// With locales "de_DE, en" the first element is de, not de_DE, since each family lists the
		// bare language first.
		return getLocales().iterator().next();
	}

	private Set<Locale> fetchLocales() {
		// Comma list with optional spaces: "de_DE, en" gives de, de_DE, en. The first entry is the
		// default locale, so the order matters. Without locales, DEFAULT_LOCALE is the only one.
		String locales = getProperty(KEY_LOCALES);
		String[] definitions = Util.isEmpty(locales) ? new String[0] : locales.split("\\s*,\\s*");
		Set<Locale> result = new LinkedHashSet<Locale>();
		for (int i = 0; i < definitions.length; i++) {
			result.addAll(getLocaleFamily(definitions[i]));
		}
		return result.isEmpty() ? Collections.singleton(DEFAULT_LOCALE) : result;
	}

	private static Set<Locale> getLocaleFamily(String definition) {
		Set<Locale> family = new LinkedHashSet<Locale>();
		// Parts past the third are ignored: "de_DE_X_Y" gives de, de_DE and de_DE_X.
		String[] codes = definition.split("_");
		if (codes.length > 0) {
			family.add(new Locale(codes[0]));
			if (codes.length > 1) {
				family.add(new Locale(codes[0], codes[1]));
				if (codes.length > 2) {
					family.add(new Locale(codes[0], codes[1], codes[2]));
				}
			}
		}
		return family;
	}

	private static String getKey(String subkey, boolean secure) {
        return HttpUtil.getScheme(secure) + "." + subkey;
    }
}
