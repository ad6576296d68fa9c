/*
 * Per-request runtime data for one portlet instance, built from the portlet id, the authentication
 * flag and an optional session. toWsrpType converts it to the WSRP RuntimeContext, and the
 * webservice reads the cookies and session id from it. Cookies are mutable and excluded from
 * equals and hashCode, and the session id can be dropped with clearSessionId.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.libs.http.Cookie;
import com.belbelio.pm.portlet.PortletId;

public class RuntimeContext {

    private final boolean _isAuthenticated;
    private final String _instanceKey;
    private final String _namespacePrefix;
    /**
     * Null when there was no session, when the session had expired, or after clearSessionId.
     */
    private String _sessionId;
    private Cookie[] _cookies;

    public RuntimeContext(final PortletId id, final boolean isAuthenticated, 
            final SessionContext session) {
        _isAuthenticated = isAuthenticated;
        _instanceKey = id.getInstanceName();
        // An expired session contributes no id, yet the next line still takes its cookies; only a
        // null session yields null cookies.
        _sessionId = session == null || session.isExpired() ? null : session.getSessionId();
        _cookies = session == null ? null : session.getCookies();
        _namespacePrefix = id.asNamespace();
    }


    public String getInstanceKey() {
        return _instanceKey;
    }

    public boolean isAuthenticated() {
        return _isAuthenticated;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public String getNamespacePrefix() {
        return _namespacePrefix;
    }

    public Cookie[] getCookies() {
        return _cookies;
    }

    public void setCookies(Cookie[] cookies) {
        _cookies = cookies;
    }

    /**
     * Combines the instance key, flag, prefix and session id, the same fields that equals
     * compares; the flag uses 1231/1237, as Boolean.hashCode does. With all three strings null and
     * authenticated true, the result runs 31, then 31*31+1231=2192, then 67952, then 2106512.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((_instanceKey == null) ? 0 : _instanceKey.hashCode());
        result = PRIME * result + (_isAuthenticated ? 1231 : 1237);
        result = PRIME * result + ((_namespacePrefix == null) ? 0 : _namespacePrefix.hashCode());
        result = PRIME * result + ((_sessionId == null) ? 0 : _sessionId.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // plain RuntimeContext.
        if (getClass() != obj.getClass())
            return false;
        final RuntimeContext other = (RuntimeContext) obj;
        if (_instanceKey == null) {
            if (other._instanceKey != null)
                return false;
        } else if (!_instanceKey.equals(other._instanceKey))
            return false;
        if (_isAuthenticated != other._isAuthenticated)
            return false;
        if (_namespacePrefix == null) {
            if (other._namespacePrefix != null)
                return false;
        } else if (!_namespacePrefix.equals(other._namespacePrefix))
            return false;
        if (_sessionId == null) {
            if (other._sessionId != null)
                return false;
        } else if (!_sessionId.equals(other._sessionId))
            return false;
        return true;
    }


    oasis.names.tc.wsrp.v1.types.RuntimeContext toWsrpType() {
        final oasis.names.tc.wsrp.v1.types.RuntimeContext result = 
            new oasis.names.tc.wsrp.v1.types.RuntimeContext();
        result.setPortletInstanceKey(_instanceKey);
        // The authentication flag selects one of two fixed strings. Cookies are not part of the
        // WSRP type; they travel separately through the markup wrapper.
        result.setUserAuthentication(_isAuthenticated ? "nps" : "wsrp:none");
        result.setSessionID(_sessionId);
        result.setNamespacePrefix(_namespacePrefix);
        return result;
    }


    /**
     * Changes a field used by equals and hashCode, so an instance stored in a hash-based
     * collection changes its hash when cleared.
     */
    public void clearSessionId() {
        _sessionId = null;
    }
}
