package com.belbelio.pm.user;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract base class for {@link Authorizer}s that implements
 * {@link #isAuthorized(HttpServletRequest, Set)}.
 */
public abstract class AbstractAuthorizer implements Authorizer {
    /**
     * @return {@code true} if {@code permissions} is empty, or if the permissions in the current
     *         request contain at least one permission in {@code permissions}, {@code false}
     *         otherwise
     */
    @Override
    public boolean isAuthorized(HttpServletRequest request, Set<String> permissions) {
        // An empty set of required permissions grants access without looking at the request. A
        // null set throws.
        if (permissions.isEmpty()) {
            return true;
        }
        // Must not be null, since isEmpty is called on it.
        Set<String> currentPermissions = getPermissions(request);
        return !currentPermissions.isEmpty()
                && !intersection(permissions, currentPermissions).isEmpty();
    }

    /**
     * @return the set of permissions in the current request
     */
    protected abstract Set<String> getPermissions(HttpServletRequest request);

    private static <E> Set<E> intersection(Set<E> one, Set<E> other) {
        // Works on a copy so that retainAll leaves the caller's set unchanged.
        Set<E> intersection = new HashSet<E>(one);
        intersection.retainAll(other);
        return intersection;
    }
}
