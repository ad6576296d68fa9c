/*
 * Stand-in for the OASIS WSRP v1 generated type ServiceDescription,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Carries a producer's service description through getters and setters; equals and hashCode are
 * Object's identity versions here, whereas the Axis-generated bean compares fields.
 */
public class ServiceDescription {
    private boolean requiresRegistration;
    private PortletDescription[] offeredPortlets;
    private CookieProtocol requiresInitCookie;
    private ItemDescription[] customModeDescriptions;
    private ItemDescription[] customWindowStateDescriptions;

    public ServiceDescription() {
    }

    public boolean isRequiresRegistration() {
        return requiresRegistration;
    }

    public void setRequiresRegistration(boolean requiresRegistration) {
        this.requiresRegistration = requiresRegistration;
    }

    public PortletDescription[] getOfferedPortlets() {
        return offeredPortlets;
    }

    public void setOfferedPortlets(PortletDescription[] offeredPortlets) {
        this.offeredPortlets = offeredPortlets;
    }

    public CookieProtocol getRequiresInitCookie() {
        return requiresInitCookie;
    }

    public void setRequiresInitCookie(CookieProtocol requiresInitCookie) {
        this.requiresInitCookie = requiresInitCookie;
    }

    public ItemDescription[] getCustomModeDescriptions() {
        return customModeDescriptions;
    }

    public void setCustomModeDescriptions(ItemDescription[] customModeDescriptions) {
        this.customModeDescriptions = customModeDescriptions;
    }

    public ItemDescription[] getCustomWindowStateDescriptions() {
        return customWindowStateDescriptions;
    }

    public void setCustomWindowStateDescriptions(ItemDescription[] customWindowStateDescriptions) {
        this.customWindowStateDescriptions = customWindowStateDescriptions;
    }
}
