/*
 * Stand-in for the OASIS WSRP v1 generated type Online,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class Online {
    private final String email;
    private final String uri;
    private final Extension[] extensions;

    public Online(String email, String uri, Extension[] extensions) {
        this.email = email;
        this.uri = uri;
        this.extensions = extensions;
    }

    public String getEmail() {
        return email;
    }

    public String getUri() {
        return uri;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
