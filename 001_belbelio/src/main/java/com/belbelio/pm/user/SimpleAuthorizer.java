/*
 * Returns the configured permission set for requests whose path starts with the configured prefix,
 * and an empty set otherwise. How that set is applied is left to AbstractAuthorizer.
 */
package com.belbelio.pm.user;

import com.belbelio.libs.http.HttpUtil;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SimpleAuthorizer extends AbstractAuthorizer {

   private String _pathPrefix;
   private Set<String> _permissions;

   /**
    * The no-argument form starts with no permissions; the setters configure both values
    * afterwards.
    */
   public SimpleAuthorizer() {
      this("", Collections.<String>emptySet());
   }

   public SimpleAuthorizer(String pathPrefix, Set<String> permissions) {
      _pathPrefix = pathPrefix;
      _permissions = permissions;
   }

   public void setPathPrefix(String pathPrefix) {
      _pathPrefix = pathPrefix;
   }

   public void setPermissions(Set<String> permissions) {
      _permissions = permissions;
   }

   @Override
   protected Set<String> getPermissions(HttpServletRequest req) {
      return HttpUtil.getRequestedPath(req).startsWith(_pathPrefix) ? _permissions : Collections.<String>emptySet();
   }
}
