package com.belbelio.pm.user;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

class FixedAuthorizer implements Authorizer {
   private final boolean _result;

   public FixedAuthorizer(final boolean result) {
      super();
      _result = result;
   }

   public boolean isAuthorized(final HttpServletRequest req, final Set permissions) {
      return _result;
   }
}
