/*
 * Contract for invalidating a given HTTP session.
 */
package com.belbelio.pm;

import javax.servlet.http.HttpSession;

public interface SessionInvalidator {

    void invalidateSession(HttpSession session);

}
