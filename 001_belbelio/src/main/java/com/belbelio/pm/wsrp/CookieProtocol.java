/*
 * A fixed pair of cookie protocol values, per user and per group, obtained from the generated WSRP
 * type by identity comparison. toString returns the WSRP name of the value.
 */
package com.belbelio.pm.wsrp;

public class CookieProtocol {

    public static final CookieProtocol USER = new CookieProtocol("perUser");
    public static final CookieProtocol GROUP = new CookieProtocol("perGroup");
    private final String _id;

    private CookieProtocol(String id) {
        _id = id;
    }

    @Override
    public String toString() {
        return _id;
    }

    static CookieProtocol fromWsrpType(oasis.names.tc.wsrp.v1.types.CookieProtocol wsrpType) {
        if (wsrpType == oasis.names.tc.wsrp.v1.types.CookieProtocol.perUser) {
            return USER;
        } else if (wsrpType == oasis.names.tc.wsrp.v1.types.CookieProtocol.perGroup) {
            return GROUP;
        }
        // Any other value, null included, maps to null.
        return null;
    }
}
