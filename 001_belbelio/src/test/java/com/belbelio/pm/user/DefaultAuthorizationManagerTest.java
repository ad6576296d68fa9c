/*
 * Checks how request authorization is decided: a manager over a list of authorizers, the default
 * authorizer over an authenticated request wrapper, a path-prefix authorizer and an IP-range
 * authorizer. Each test builds mock servlet requests, calls isAuthorized with a set of permission
 * names and asserts the boolean. FixedAuthorizer lets the manager's way of combining answers be
 * tested apart from any real rule.
 */
package com.belbelio.pm.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;

public class DefaultAuthorizationManagerTest extends TestCase {

   /**
    * Gives the same answer for every request and permission set, so only the manager's combining
    * of answers is under test.
    */
   static class FixedAuthorizer implements Authorizer {
      private final boolean _result;

      public FixedAuthorizer(final boolean result) {
         super();
         _result = result;
      }

      public boolean isAuthorized(final HttpServletRequest req, final Set permissions) {
         return _result;
      }
   }

   private static final Set<String> USERS = Collections.singleton("users");

   public void testAnyAuthorizerGrants() {
      HttpServletRequest request = new MockHttpServletRequest();
      // One granting authorizer out of two is enough for the manager to grant, while two refusals
      // give false.
      assertTrue(new DefaultAuthorizationManager(Arrays.asList(
            new FixedAuthorizer(false), new FixedAuthorizer(true))).isAuthorized(request, USERS));
      assertFalse(new DefaultAuthorizationManager(Arrays.asList(
            new FixedAuthorizer(false), new FixedAuthorizer(false))).isAuthorized(request, USERS));
      // A manager built with no authorizers refuses, even for an empty permission set.
      assertFalse(new DefaultAuthorizationManager().isAuthorized(request, Collections.<String>emptySet()));
   }

   public void testUserPermissions() {
      MockHttpServletRequest request = new MockHttpServletRequest();
      // Wraps the plain request with user "bob", who holds only "users"; the third constructor
      // argument is passed as null.
      HttpServletRequest authenticated = new AuthenticatedHttpServletRequest(request,
            new DefaultUser("bob", Collections.<String, Object>emptyMap(), USERS), null);
      Authorizer authorizer = new DefaultAuthorizer();
      // Granted when the user holds at least one of the asked permissions ("users" out of "admins"
      // and "users"), refused when none of them match.
      assertTrue(authorizer.isAuthorized(authenticated, set("admins", "users")));
      assertFalse(authorizer.isAuthorized(authenticated, set("admins")));
      // A request with no user is granted an empty permission set but refused "users".
      assertTrue(authorizer.isAuthorized(new MockHttpServletRequest(), Collections.<String>emptySet()));
      assertFalse(authorizer.isAuthorized(new MockHttpServletRequest(), USERS));
      // the wrapped request carries the user but no principal
      assertTrue(authorizer.isAuthorized(request, USERS));
      // RestrictedAuthorizer refuses the plain request that DefaultAuthorizer granted just above,
      // and grants only the authenticated wrapper.
      assertFalse(new RestrictedAuthorizer().isAuthorized(request, USERS));
      assertTrue(new RestrictedAuthorizer().isAuthorized(authenticated, USERS));
   }

   public void testPathPrefix() {
      SimpleAuthorizer authorizer = new SimpleAuthorizer();
      // The prefix must match at the start of the request URI: "/members/a.html" passes, while
      // "/a/members/a.html" fails even though it contains "/members/".
      authorizer.setPathPrefix("/members/");
      authorizer.setPermissions(set("members"));
      assertTrue(authorizer.isAuthorized(new MockHttpServletRequest("GET", "/members/a.html"), set("members")));
      assertFalse(authorizer.isAuthorized(new MockHttpServletRequest("GET", "/a/members/a.html"), set("members")));
   }

   public void testIpRange() {
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setRemoteAddr("10.1.2.3");
      Authorizer authorizer = new IpRangeAuthorizer();
      // the mask is the number of low bits ignored
      assertTrue(authorizer.isAuthorized(request, set("users", "IpRange_10_1_2_0_8")));
      assertFalse(authorizer.isAuthorized(request, set("IpRange_10_1_3_0_8")));
      assertTrue(authorizer.isAuthorized(request, set("IpRange_10_1_0_0_16")));
      assertFalse(authorizer.isAuthorized(request, set("IpRange_10_1_2_4_0")));
      assertTrue(authorizer.isAuthorized(request, set("IpRange_10_1_2_3_0")));
      assertTrue(authorizer.isAuthorized(request, set("IpRange_192_168_0_0_32")));
      // A set with no IpRange_ entry is refused, even though the request's address is known.
      assertFalse(authorizer.isAuthorized(request, USERS));
   }

   /**
    * Builds a mutable HashSet from the arguments for the permission arguments above.
    */
   private static Set<String> set(String... values) {
      return new HashSet<String>(Arrays.asList(values));
   }
}
