/*
 * Stand-in for the OASIS WSRP v1 generated type MarkupType,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class MarkupType {
    private String mimeType;
    private String[] modes;
    private String[] windowStates;
    private String[] locales;

    public MarkupType() {
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String[] getModes() {
        return modes;
    }

    public void setModes(String[] modes) {
        this.modes = modes;
    }

    public String[] getWindowStates() {
        return windowStates;
    }

    public void setWindowStates(String[] windowStates) {
        this.windowStates = windowStates;
    }

    public String[] getLocales() {
        return locales;
    }

    public void setLocales(String[] locales) {
        this.locales = locales;
    }
}
