/*
 * Stand-in for the OASIS WSRP v1 generated type PersonName,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class PersonName {
    private final String prefix;
    private final String given;
    private final String family;
    private final String middle;
    private final String suffix;
    private final String nickname;
    private final Extension[] extensions;

    public PersonName(String prefix, String given, String family, String middle, String suffix, String nickname, Extension[] extensions) {
        this.prefix = prefix;
        this.given = given;
        this.family = family;
        this.middle = middle;
        this.suffix = suffix;
        this.nickname = nickname;
        this.extensions = extensions;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getGiven() {
        return given;
    }

    public String getFamily() {
        return family;
    }

    public String getMiddle() {
        return middle;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getNickname() {
        return nickname;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
