package com.belbelio.libs.util;

/**
 * Thrown when something every Java runtime must provide, such as the UTF-8 encoding, is missing.
 */
public class MissingDefaultImplementationError extends Error {

    public MissingDefaultImplementationError(String message) {
        super(message);
    }

}
