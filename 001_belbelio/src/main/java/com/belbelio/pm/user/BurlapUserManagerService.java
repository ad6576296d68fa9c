/*
 * Declares two ways to get a User by login: directly, or after the login and password are checked.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

public interface BurlapUserManagerService {

    public User fetchUser(String login) 
            throws AuthenticationException, PortalException;

    public User authenticateAndFetchUser(String login, String password)
            throws AuthenticationException, PortalException;
}
