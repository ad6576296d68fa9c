/*
 * Stand-in for the OASIS WSRP v1 generated type Postal,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Holds a postal address fixed at construction; Axis-generated beans also offer a no-argument
 * constructor, setters and field-wise equals, which this stub lacks.
 */
public class Postal {
    private final String name;
    private final String street;
    private final String city;
    private final String stateprov;
    private final String postalcode;
    private final String country;
    private final String organization;
    private final Extension[] extensions;

    public Postal(String name, String street, String city, String stateprov, String postalcode, String country, String organization, Extension[] extensions) {
        this.name = name;
        this.street = street;
        this.city = city;
        this.stateprov = stateprov;
        this.postalcode = postalcode;
        this.country = country;
        this.organization = organization;
        this.extensions = extensions;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getStateprov() {
        return stateprov;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public String getCountry() {
        return country;
    }

    public String getOrganization() {
        return organization;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
