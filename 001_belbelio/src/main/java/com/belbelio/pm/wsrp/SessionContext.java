/*
 * Tracks a producer session id, its absolute expiry time and the cookies tied to it, which
 * WSRPService fills after markup calls.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.libs.http.Cookie;
import com.belbelio.libs.http.CookieCache;

import java.util.Date;

public class SessionContext {
    private final String _sessionId;
    private final long _expires;
    private final CookieCache _cookies;

    public SessionContext(String sessionId, int expires) {
        _sessionId = sessionId;
        _cookies = new CookieCache();
        // -1 means the session never expires and is stored as 0, which isExpired treats as not
        // expired; otherwise expires counts seconds from now, e.g. 300 gives now plus 300000 ms.
        _expires = (expires == -1) ? 0 : System.currentTimeMillis() + 1000L * expires;
    }

    SessionContext(oasis.names.tc.wsrp.v1.types.SessionContext wsrpType) {
        this(wsrpType.getSessionID(), wsrpType.getExpires());
    }

    public String getSessionId() {
        return _sessionId;
    }

    public boolean isExpired() {
        return (_expires == 0) ?
            false :
            _expires - System.currentTimeMillis() <= 0;
    }

    public Cookie[] getCookies() {
        return _cookies.getCookies(false);
    }

    public void setCookies(Cookie[] cookies) {
        _cookies.addCookies(cookies);
    }

    @Override
    public String toString() {
        return _sessionId + "(" + new Date(_expires) + ")";
    }
}
