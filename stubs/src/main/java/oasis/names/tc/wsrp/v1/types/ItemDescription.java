/*
 * Stand-in for the OASIS WSRP v1 generated type ItemDescription,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class ItemDescription {
    private String itemName;

    public ItemDescription() {
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
