/*
 * Stand-in for the OASIS WSRP v1 generated fault Fault,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

import org.apache.axis.AxisFault;

/**
 * Common base of the typed WSRP faults; each fault is a direct subclass.
 */
public class Fault extends AxisFault {

    public Fault() {
    }
}
