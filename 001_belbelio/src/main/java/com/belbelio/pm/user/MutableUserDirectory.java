package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.util.Map;
import java.util.Set;

/**
 * MutableUserManager refuses any other directory type. In createUser and updateAttributes it
 * passes every name from getAttributeNames, with null where it has no value. Implementations
 * therefore get absent values as explicit nulls, not missing keys, and the not nullable checks
 * apply to them.
 */
public interface MutableUserDirectory extends UserDirectory {

   /**
    * Creates a new user.
    * @throws NullPointerException if no login name or attribute map is given.
    * @throws NullPointerException if an unknown attribute name was given and the set of known
    *        attributes is empty.
    * @throws NullPointerException if no value for a not nullable attribute was given.
    * @throws UserExistsException if a user with the given login name already exists.
    * @throws PortalException if the user creation was not successful for some other reason.
    */
   void createUser(String login, Map<String, ?> attributes) throws PortalException;

   /**
    * Updates user attributes. If a attribute is not present in the given map, the attribute value
    * is left unchanged.
    * @throws NullPointerException if no login name or attribute map is given.
    * @throws NullPointerException if an unknown attribute name was given and the set of known
    *        attributes is empty.
    * @throws NullPointerException if no value for a not nullable attribute was given.
    */
   void updateAttributes(String login, Map<String, ?> attributes)
      throws PortalException;

   /**
    * Updates a users' group membership. The following rules applies: For all groups given, if a
    * group is already present, it is left unchanged, else the group is added. All groups which
    * are currently present but not given as argument are removed from the user's groups.
    * @throws NullPointerException if the login is null.
    * @throws NullPointerException if a group is null.
    */
   void updateGroups(String login, Set<String> groups) throws PortalException;

   /**
    * Deletes an existing user.
    * @throws NullPointerException if the login is null.
    */
   void deleteUser(String login) throws PortalException;
}
