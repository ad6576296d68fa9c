package com.belbelio.pm.user;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * An authorizer that know nothing about the user and grant or deny the access
 * independently from the situation.
 */
public class FixedAuthorizer implements Authorizer {
    private final boolean _result;

    public FixedAuthorizer(boolean result) {
        _result = result;
    }

    /**
     * Ignores the request and the permissions and always returns the value given to the
     * constructor.
     */
    public boolean isAuthorized(HttpServletRequest req, Set permissions) {
        return _result;
    }
}
