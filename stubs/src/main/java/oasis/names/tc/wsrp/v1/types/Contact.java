/*
 * Stand-in for the OASIS WSRP v1 generated type Contact,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class Contact {
    private final Postal postal;
    private final Telecom telecom;
    private final Online online;
    private final Extension[] extensions;

    public Contact(Postal postal, Telecom telecom, Online online, Extension[] extensions) {
        this.postal = postal;
        this.telecom = telecom;
        this.online = online;
        this.extensions = extensions;
    }

    public Postal getPostal() {
        return postal;
    }

    public Telecom getTelecom() {
        return telecom;
    }

    public Online getOnline() {
        return online;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
