package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.util.Map;
import java.util.Set;

/**
 * A directory of users and groups.
 */
public interface UserDirectory {

   /**
    * Returns the set of supported attribute keys.
    */
   Set<String> getAttributeNames();

   /**
    * Checks authentication for the given user.
    * @throws AuthenticationException if <tt>login</tt> was denied.
    * @throws PortalException if the authentication was not successful for some reason.
    * @throws NullPointerException if no login name was given
    */
   void authenticate(String login, String password) throws AuthenticationException, PortalException;

   /**
    * Returns the set of assigned group or server role names.
    * @throws NullPointerException if no login name was given
    * @throws PortalException if the fetch was not successful for some reason.
    */
   Set<String> fetchGroups(String login) throws PortalException;

   /**
    * Returns the user's attributes with values.
    * @throws NullPointerException if no login name was given
    * @throws PortalException if the fetch was not successful for some reason.
    */
   Map<String, ?> fetchAttributes(String login) throws PortalException;

   /**
    * Returns a collection of all members of the given group.
    * @throws NullPointerException if no group name was given
    * @throws PortalException if the fetch was not successful for some reason.
    */
   Set<String> fetchMembers(String group) throws PortalException;

   /**
    * Returns all users as login names with desired attributes.
    * @throws PortalException if the fetch was not successful for some reason.
    */
   Set<String> findLogins(Map<String, ?> attributes) throws PortalException;

}
