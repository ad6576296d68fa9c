/*
 * Stand-in for the OASIS WSRP v1 generated fault InvalidCookieFault,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class InvalidCookieFault extends Fault {

    public InvalidCookieFault() {
    }
}
