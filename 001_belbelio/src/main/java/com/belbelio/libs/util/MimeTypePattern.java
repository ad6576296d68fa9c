package com.belbelio.libs.util;

/**
 * A MIME type such as "text/html", or a pattern with "*" as subtype such as "text/*", or "*" as
 * both parts to match any type. Matching
 * ignores case and any parameters of the tested type, e.g. "; charset=UTF-8".
 */
public class MimeTypePattern {

    private final String _type;
    private final String _subtype;

    /**
     * @throws IllegalArgumentException if the pattern has no "/"
     */
    public MimeTypePattern(String pattern) {
        int slash = pattern.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("invalid mime type pattern: " + pattern);
        }
        _type = pattern.substring(0, slash).trim().toLowerCase();
        _subtype = pattern.substring(slash + 1).trim().toLowerCase();
    }

    /**
     * False for null.
     *
     * @throws IllegalArgumentException if the mime type has no "/"
     */
    public boolean matches(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        int semicolon = mimeType.indexOf(';');
        MimeTypePattern tested = new MimeTypePattern(
                semicolon < 0 ? mimeType : mimeType.substring(0, semicolon));
        return ("*".equals(_type) || _type.equals(tested._type))
                && ("*".equals(_subtype) || _subtype.equals(tested._subtype));
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MimeTypePattern) && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return _type + "/" + _subtype;
    }

}
