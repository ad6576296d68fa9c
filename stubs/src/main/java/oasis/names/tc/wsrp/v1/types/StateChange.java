/*
 * Stand-in for the OASIS WSRP v1 generated enumeration StateChange,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * How a producer may change persistent portlet state during an interaction. The constants are
 * the only instances, so values compare with ==.
 */
public class StateChange {
    public static final StateChange readWrite = new StateChange("readWrite");
    public static final StateChange cloneBeforeWrite = new StateChange("cloneBeforeWrite");
    public static final StateChange readOnly = new StateChange("readOnly");

    private final String value;

    private StateChange(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
