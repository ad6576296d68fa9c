/*
 * Stand-in for the OASIS WSRP v1 generated type InteractionParams,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class InteractionParams {
    private StateChange portletStateChange;
    private String interactionState;
    private NamedString[] formParameters;
    private UploadContext[] uploadContexts;

    public InteractionParams() {
    }

    public StateChange getPortletStateChange() {
        return portletStateChange;
    }

    public void setPortletStateChange(StateChange portletStateChange) {
        this.portletStateChange = portletStateChange;
    }

    public String getInteractionState() {
        return interactionState;
    }

    public void setInteractionState(String interactionState) {
        this.interactionState = interactionState;
    }

    public NamedString[] getFormParameters() {
        return formParameters;
    }

    public void setFormParameters(NamedString[] formParameters) {
        this.formParameters = formParameters;
    }

    public UploadContext[] getUploadContexts() {
        return uploadContexts;
    }

    public void setUploadContexts(UploadContext[] uploadContexts) {
        this.uploadContexts = uploadContexts;
    }
}
