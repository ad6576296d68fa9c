/*
 * An exception for portlet container failures that extends PortalException, so PortalException
 * handlers also catch it; each constructor only passes its arguments to the parent.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.PortalException;

public class PortletContainerException extends PortalException {

  public PortletContainerException(String message, Throwable cause) {
    super(message, cause);
  }

  public PortletContainerException(Throwable cause) {
    super(cause);
  }

  public PortletContainerException(String message) {
    super(message);
  }

}
