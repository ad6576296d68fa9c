package com.belbelio.libs.xml;

/**
 * Thrown when an XML document cannot be parsed. Deliberately not an IOException, so callers can
 * tell a malformed file from an unreadable one.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
