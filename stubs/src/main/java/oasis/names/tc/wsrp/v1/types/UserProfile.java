/*
 * Stand-in for the OASIS WSRP v1 generated type UserProfile,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Holds a user profile fixed at construction; it lacks the no-argument constructor and setters
 * that Axis-generated beans have.
 */
public class UserProfile {
    private final PersonName name;
    private final java.util.Calendar bdate;
    private final String gender;
    private final EmployerInfo employerInfo;
    private final Contact homeInfo;
    private final Contact businessInfo;
    private final Extension[] extensions;

    public UserProfile(PersonName name, java.util.Calendar bdate, String gender, EmployerInfo employerInfo, Contact homeInfo, Contact businessInfo, Extension[] extensions) {
        this.name = name;
        this.bdate = bdate;
        this.gender = gender;
        this.employerInfo = employerInfo;
        this.homeInfo = homeInfo;
        this.businessInfo = businessInfo;
        this.extensions = extensions;
    }

    public PersonName getName() {
        return name;
    }

    public java.util.Calendar getBdate() {
        return bdate;
    }

    public String getGender() {
        return gender;
    }

    public EmployerInfo getEmployerInfo() {
        return employerInfo;
    }

    public Contact getHomeInfo() {
        return homeInfo;
    }

    public Contact getBusinessInfo() {
        return businessInfo;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
