/*
 * Abstract base that groups the locale, mime-type, mode and window-state exceptions.
 */
package com.belbelio.pm.wsrp;

public abstract class UnsupportedMarkupException extends WebserviceException {
    public UnsupportedMarkupException(String message) {
        super(message);
    }
}
