/*
 * An UnsupportedMarkupException that carries a list of locales with its message; the message-only
 * constructor leaves the list null, so getLocales can return null.
 */
package com.belbelio.pm.wsrp;

import java.util.List;
import java.util.Locale;

public class UnsupportedLocaleException extends UnsupportedMarkupException {
    private static final long serialVersionUID = -8552400856741662415L;

    private final List<Locale> _locales;

    public UnsupportedLocaleException(String message, List<Locale> locales) {
        super(message);
        _locales = locales;
    }

    public UnsupportedLocaleException(String message) {
        this(message, null);
    }

    public List<Locale> getLocales() {
        return _locales;
    }
}
