/*
 * Authorizes only requests that have an authenticated principal and that also pass the inherited
 * permission check.
 */
package com.belbelio.pm.user;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RestrictedAuthorizer extends DefaultAuthorizer {
   @Override
   public boolean isAuthorized(HttpServletRequest request, Set<String> permissions) {
      return request.getUserPrincipal() != null && super.isAuthorized(request, permissions);
   }
}
