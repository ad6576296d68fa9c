/*
 * A security principal that also carries the portal User it represents.
 */
package com.belbelio.pm.user;

import java.security.Principal;

public interface UserPrincipal extends Principal {

   @Override
   String getName();

   User getUser();
}
