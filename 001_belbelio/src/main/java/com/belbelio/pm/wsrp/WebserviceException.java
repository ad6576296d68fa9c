/*
 * Abstract base of this package's web service errors, a PortletException.
 */
package com.belbelio.pm.wsrp;

import javax.portlet.PortletException;

public abstract class WebserviceException extends PortletException {
    protected WebserviceException(String message) {
        super(message);
    }
}
