/*
 * Stand-in for the OASIS WSRP v1 generated enumeration CookieProtocol,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Whether and how a consumer must call initCookie. The constants are the only instances, so
 * values compare with ==.
 */
public class CookieProtocol {
    public static final CookieProtocol none = new CookieProtocol("none");
    public static final CookieProtocol perUser = new CookieProtocol("perUser");
    public static final CookieProtocol perGroup = new CookieProtocol("perGroup");

    private final String value;

    private CookieProtocol(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
