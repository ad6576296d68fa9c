/*
 * Stand-in for the OASIS WSRP v1 generated type PortletDescription,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Describes one offered portlet through getters and setters; unlike the Axis-generated bean,
 * equals and hashCode stay Object's identity versions rather than comparing fields.
 */
public class PortletDescription {
    private String portletHandle;
    private MarkupType[] markupTypes;
    private String groupID;
    private LocalizedString displayName;
    private LocalizedString title;
    private Boolean usesMethodGet;
    private Boolean hasUserSpecificState;

    public PortletDescription() {
    }

    public String getPortletHandle() {
        return portletHandle;
    }

    public void setPortletHandle(String portletHandle) {
        this.portletHandle = portletHandle;
    }

    public MarkupType[] getMarkupTypes() {
        return markupTypes;
    }

    public void setMarkupTypes(MarkupType[] markupTypes) {
        this.markupTypes = markupTypes;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public LocalizedString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocalizedString displayName) {
        this.displayName = displayName;
    }

    public LocalizedString getTitle() {
        return title;
    }

    public void setTitle(LocalizedString title) {
        this.title = title;
    }

    public Boolean getUsesMethodGet() {
        return usesMethodGet;
    }

    public void setUsesMethodGet(Boolean usesMethodGet) {
        this.usesMethodGet = usesMethodGet;
    }

    public Boolean getHasUserSpecificState() {
        return hasUserSpecificState;
    }

    public void setHasUserSpecificState(Boolean hasUserSpecificState) {
        this.hasUserSpecificState = hasUserSpecificState;
    }
}
