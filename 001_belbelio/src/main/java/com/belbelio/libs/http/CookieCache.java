package com.belbelio.libs.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the latest cookie per name, in the order the names were first added.
 */
public class CookieCache {

    private final Map<String, Cookie> _cookies = new LinkedHashMap<String, Cookie>();

    /**
     * Returns null, not an empty array, when no cookie is cached.
     *
     * @param clear whether the cache is emptied after reading
     */
    public synchronized Cookie[] getCookies(boolean clear) {
        if (_cookies.isEmpty()) {
            return null;
        }
        Cookie[] cookies = _cookies.values().toArray(new Cookie[_cookies.size()]);
        if (clear) {
            _cookies.clear();
        }
        return cookies;
    }

    /**
     * A cookie replaces a cached one of the same name; null adds nothing.
     */
    public synchronized void addCookies(Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                _cookies.put(cookie.getName(), cookie);
            }
        }
    }
}
