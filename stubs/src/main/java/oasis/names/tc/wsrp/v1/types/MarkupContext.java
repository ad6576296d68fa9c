/*
 * Stand-in for the OASIS WSRP v1 generated type MarkupContext,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

/**
 * Unlike the Axis-generated bean, this class does not override equals and hashCode, so two
 * contexts compare by identity. Its field order does not matter when it is read, since read
 * matches children by name.
 */
public class MarkupContext {
    private String mimeType;
    private String markupString;
    private byte[] markupBinary;
    private Boolean requiresUrlRewriting;
    private String preferredTitle;
    private CacheControl cacheControl;

    public MarkupContext() {
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMarkupString() {
        return markupString;
    }

    public void setMarkupString(String markupString) {
        this.markupString = markupString;
    }

    public byte[] getMarkupBinary() {
        return markupBinary;
    }

    public void setMarkupBinary(byte[] markupBinary) {
        this.markupBinary = markupBinary;
    }

    public Boolean getRequiresUrlRewriting() {
        return requiresUrlRewriting;
    }

    public void setRequiresUrlRewriting(Boolean requiresUrlRewriting) {
        this.requiresUrlRewriting = requiresUrlRewriting;
    }

    public String getPreferredTitle() {
        return preferredTitle;
    }

    public void setPreferredTitle(String preferredTitle) {
        this.preferredTitle = preferredTitle;
    }

    public CacheControl getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(CacheControl cacheControl) {
        this.cacheControl = cacheControl;
    }
}
