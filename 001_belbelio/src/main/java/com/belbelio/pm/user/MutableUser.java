package com.belbelio.pm.user;

import java.util.Set;

/**
 * setPermissions replaces the whole set, so any permission left out is removed.
 */
public interface MutableUser extends User {

   /**
    * Sets or replaces the set of permissions associated with the user. The following rules
    * applies: For all permission given, if a permission is already present, it is left
    * unchanged, else the permission is added. All not given permissions which are still present
    * are removed.
    */
   void setPermissions(Set<String> permission);

   void setAttribute(String name, Object value);
}
