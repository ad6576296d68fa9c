package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

/**
 * A <code>BasicUserManager</code> supplies the usable interface for managing and authenticating users.
 * Several extensions to this interface are provided:
 * <ul>
 * <li><code>UserManager</code> simply extends this interface, but the implementation must be Cloneable.
 * <li><code>UserDirectory</code> is an extension to this interface providing several methods for direct
 * user lookup.
 * <li><code>AttributeUserDirectory</code> is a user lookup by attributes
 * <li><code>GroupUserDirectory</code> is a user lookup for groups
 * <li><code>UserFactory</code> allows user creation with given details
 * </ul>
 *
 * See also RfC 4519 on LDAP.
 *
 * Some possible attribute types defined in RfC 4519 are (referred by type name, OID and string
 * representation):
 *
 * <ul>
 * <li><em>objectClass</em> (0.9.2342.19200300.100.4.4) - the most basic attributes
 * <li><em>uid</em> (0.9.2342.19200300.100.1.1) - used e.g. as login name
 * <li><em>cn</em> (2.5.4.3) - surname + givenName, e.g. "John Doe"
 * <li><em>sn</em> (2.5.4.4) - surname, e.g. "Doe"
 * <li><em>userPassword</em> (2.5.4.35) - hash of password after <code>{schemeEncoding}</code> prefix
 * </ul>
 */
public interface BasicUserManager {

  /**
   * Tries to find and authenticate a user with the given login and password. If both parameters are given,
   * both must be valid.
   *
   * @param login
   *          the login name of the user, may be <code>null</code>
   * @param password
   *          the password of the user, may be <code>null</code>
   * @return a <code>User</code> instance if user was found and the password is correct, <code>null</code>
   *         if the user could not be found
   * @throws AuthenticationException
   *           if the <code>login</code> is supplied and the user can be found, but the password is not
   *           correct
   * @throws PortalException
   *           for configuration errors or errors while connecting to the back-end
   */
  User fetchUser(String login, String password) throws AuthenticationException, PortalException;

}
