/*
 * An UnsupportedMarkupException that carries the window state involved; the message-only
 * constructor leaves it null, so getWindowState can return null.
 */
package com.belbelio.pm.wsrp;

import javax.portlet.WindowState;

public class UnsupportedWindowStateException extends UnsupportedMarkupException {
    private static final long serialVersionUID = -3720300085830125087L;

    private final WindowState _windowState;

    public UnsupportedWindowStateException(String message, WindowState windowState) {
        super(message);
        _windowState = windowState;
    }

    public UnsupportedWindowStateException(String message) {
        this(message, null);
    }

    public WindowState getWindowState() {
        return _windowState;
    }
}
