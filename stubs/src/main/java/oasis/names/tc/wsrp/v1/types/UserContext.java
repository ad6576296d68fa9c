/*
 * Stand-in for the OASIS WSRP v1 generated type UserContext,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class UserContext {
    private final String userContextKey;
    private final String[] userCategories;
    private final UserProfile profile;
    private final Extension[] extensions;

    public UserContext(String userContextKey, String[] userCategories, UserProfile profile, Extension[] extensions) {
        this.userContextKey = userContextKey;
        this.userCategories = userCategories;
        this.profile = profile;
        this.extensions = extensions;
    }

    public String getUserContextKey() {
        return userContextKey;
    }

    public String[] getUserCategories() {
        return userCategories;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
