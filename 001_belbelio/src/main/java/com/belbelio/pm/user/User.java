package com.belbelio.pm.user;

import java.io.Serializable;
import java.util.Set;

/**
 * A user with a login, permission names and named attributes.
 */
public interface User extends Serializable {

   /**
    * Returns the user's login name.
    */
   String getLogin();

   Set<String> getPermissions();

   Object getAttribute(String name);
}
