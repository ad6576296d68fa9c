package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.util.Map;
import java.util.Set;

/**
 * Looks up users. The one-argument fetchUser takes no password, while fetchUser(login, password)
 * checks credentials. fetchUsers returns the users whose attributes match the given values.
 */
public interface UserManager {

   /**
    * Returns the user associated with the given login name.
    *
    * @throws NullPointerException if no login name was given
    * @throws AuthenticationException if <tt>login</tt> was denied.
    * @throws PortalException if the authentication was not successful for some reason.
    */
   User fetchUser(String login) throws AuthenticationException, PortalException;

   /**
    * Returns the user associated with the given login name and password.
    *
    * @throws NullPointerException if no login name or password was given
    * @throws AuthenticationException if the given login name has an invalid password or is
    *        unknown
    * @throws PortalException if the authentication was not successful for some reason.
    */
   User fetchUser(String login, String password) throws AuthenticationException, PortalException;

   /**
    * Returns all users which matches the given predicate.
    *
    * @throws PortalException if the fetch was not successful for some reason.
    */
   Set<? extends User> fetchUsers(Map<String, ?> partOfPredicate) throws PortalException;

}
