/*
 * Holds a fixed cookie name and value whose text form is the "name=value" pair built by HttpUtil.
 */
package com.belbelio.libs.http;

/**
 * A cookie as a name and a value.
 */
public class Cookie {

    private final String _name;
    private final String _value;

    public Cookie(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public String toString() {
        return HttpUtil.getHeaderValue(this);
    }
}
