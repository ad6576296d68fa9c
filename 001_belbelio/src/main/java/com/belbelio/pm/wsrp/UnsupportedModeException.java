/*
 * An UnsupportedMarkupException that carries the portlet mode involved; the message-only
 * constructor leaves it null, so getPortletMode can return null.
 */
package com.belbelio.pm.wsrp;

import javax.portlet.PortletMode;

public class UnsupportedModeException extends UnsupportedMarkupException {
    private static final long serialVersionUID = -3479564003851269792L;

    private final PortletMode _portletMode;

    public UnsupportedModeException(String message, PortletMode portletMode) {
        super(message);
        _portletMode = portletMode;
    }

    public UnsupportedModeException(String message) {
        this(message, null);
    }

    public PortletMode getPortletMode() {
        return _portletMode;
    }
}
