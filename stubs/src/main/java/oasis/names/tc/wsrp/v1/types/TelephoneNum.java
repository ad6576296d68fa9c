/*
 * Stand-in for the OASIS WSRP v1 generated type TelephoneNum,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class TelephoneNum {
    private final String intcode;
    private final String loccode;
    private final String number;
    private final String ext;
    private final String comment;
    private final Extension[] extensions;

    public TelephoneNum(String intcode, String loccode, String number, String ext, String comment, Extension[] extensions) {
        this.intcode = intcode;
        this.loccode = loccode;
        this.number = number;
        this.ext = ext;
        this.comment = comment;
        this.extensions = extensions;
    }

    public String getIntcode() {
        return intcode;
    }

    public String getLoccode() {
        return loccode;
    }

    public String getNumber() {
        return number;
    }

    public String getExt() {
        return ext;
    }

    public String getComment() {
        return comment;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
