/*
 * Stand-in for the OASIS WSRP v1 generated type Telecom,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class Telecom {
    private final TelephoneNum telephone;
    private final TelephoneNum fax;
    private final TelephoneNum mobile;
    private final TelephoneNum pager;
    private final Extension[] extensions;

    public Telecom(TelephoneNum telephone, TelephoneNum fax, TelephoneNum mobile, TelephoneNum pager, Extension[] extensions) {
        this.telephone = telephone;
        this.fax = fax;
        this.mobile = mobile;
        this.pager = pager;
        this.extensions = extensions;
    }

    public TelephoneNum getTelephone() {
        return telephone;
    }

    public TelephoneNum getFax() {
        return fax;
    }

    public TelephoneNum getMobile() {
        return mobile;
    }

    public TelephoneNum getPager() {
        return pager;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
