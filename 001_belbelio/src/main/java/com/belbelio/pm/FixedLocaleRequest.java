package com.belbelio.pm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request whose locale is fixed to the one given, whatever the Accept-Language header says.
 */
public class FixedLocaleRequest extends HttpServletRequestWrapper {

    private final Locale _locale;

    public FixedLocaleRequest(HttpServletRequest request, Locale locale) {
        super(request);
        _locale = locale;
    }

    @Override
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public Enumeration getLocales() {
        return Collections.enumeration(Collections.singletonList(_locale));
    }
}
