package com.belbelio.pm.user;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for classes that manage user authorization.
 */
public interface Authorizer {

    /**
     * <p>
     * Is {@code request} "authorized"?
     * </p>
     * <p>
     * A request is considered to be authorized for permissions if it contains at least one
     * permission that is contained in {@code permissions}.
     * </p>
     * 
     * 
     * @return {@code true} if {@code permissions} is empty, or if the permissions in {@code request}
     *         contain at least one permission in {@code permissions}, {@code false} otherwise
     */
    boolean isAuthorized(HttpServletRequest request, Set<String> permissions);
}
