/*
 * Stand-in for the OASIS WSRP v1 generated type EmployerInfo,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class EmployerInfo {
    private final String employer;
    private final String department;
    private final String jobtitle;
    private final Extension[] extensions;

    public EmployerInfo(String employer, String department, String jobtitle, Extension[] extensions) {
        this.employer = employer;
        this.department = department;
        this.jobtitle = jobtitle;
        this.extensions = extensions;
    }

    public String getEmployer() {
        return employer;
    }

    public String getDepartment() {
        return department;
    }

    public String getJobtitle() {
        return jobtitle;
    }

    public Extension[] getExtensions() {
        return extensions;
    }
}
