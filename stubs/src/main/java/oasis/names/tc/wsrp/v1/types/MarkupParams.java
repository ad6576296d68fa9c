/*
 * Stand-in for the OASIS WSRP v1 generated type MarkupParams,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Unlike the Axis-generated bean, this class does not override equals and hashCode, so instances
 * compare by identity. WSRP_v1_SOAPStub writes these fields in the order they are declared, so
 * reordering them reorders the getMarkup request XML.
 */
public class MarkupParams {
    private boolean secureClientCommunication;
    private String[] locales;
    private String[] mimeTypes;
    private String mode;
    private String windowState;
    private ClientData clientData;
    private String navigationalState;
    private String[] validNewModes;
    private String[] validNewWindowStates;

    public MarkupParams() {
    }

    public boolean isSecureClientCommunication() {
        return secureClientCommunication;
    }

    public void setSecureClientCommunication(boolean secureClientCommunication) {
        this.secureClientCommunication = secureClientCommunication;
    }

    public String[] getLocales() {
        return locales;
    }

    public void setLocales(String[] locales) {
        this.locales = locales;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }

    public void setMimeTypes(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getWindowState() {
        return windowState;
    }

    public void setWindowState(String windowState) {
        this.windowState = windowState;
    }

    public ClientData getClientData() {
        return clientData;
    }

    public void setClientData(ClientData clientData) {
        this.clientData = clientData;
    }

    public String getNavigationalState() {
        return navigationalState;
    }

    public void setNavigationalState(String navigationalState) {
        this.navigationalState = navigationalState;
    }

    public String[] getValidNewModes() {
        return validNewModes;
    }

    public void setValidNewModes(String[] validNewModes) {
        this.validNewModes = validNewModes;
    }

    public String[] getValidNewWindowStates() {
        return validNewWindowStates;
    }

    public void setValidNewWindowStates(String[] validNewWindowStates) {
        this.validNewWindowStates = validNewWindowStates;
    }
}
