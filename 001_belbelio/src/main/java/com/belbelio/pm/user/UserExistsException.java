/*
 * Signals that a login is already taken; the message names the login and keeps the cause.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

public class UserExistsException extends PortalException {

   private static final long serialVersionUID = -3116535439149323428L;

   public UserExistsException(String login, Throwable cause) {
      super("User exists: " + login, cause);
   }
}
