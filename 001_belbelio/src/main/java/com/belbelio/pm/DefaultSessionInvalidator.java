/*
 * Ends an HTTP session by calling invalidate on it, with nothing else done.
 */
package com.belbelio.pm;

import javax.servlet.http.HttpSession;

public class DefaultSessionInvalidator implements SessionInvalidator {

    @Override
    public void invalidateSession(HttpSession session) {
        session.invalidate();
    }
}
