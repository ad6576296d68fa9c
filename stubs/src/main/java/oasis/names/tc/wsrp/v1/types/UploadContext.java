/*
 * Stand-in for the OASIS WSRP v1 generated type UploadContext,
 * normally made by Axis WSDL2Java from the WSRP v1 WSDL. Only the members the portal uses.
 */
package oasis.names.tc.wsrp.v1.types;

public class UploadContext {
    private String mimeType;
    private byte[] uploadData;
    private NamedString[] mimeAttributes;

    public UploadContext() {
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public byte[] getUploadData() {
        return uploadData;
    }

    public void setUploadData(byte[] uploadData) {
        this.uploadData = uploadData;
    }

    public NamedString[] getMimeAttributes() {
        return mimeAttributes;
    }

    public void setMimeAttributes(NamedString[] mimeAttributes) {
        this.mimeAttributes = mimeAttributes;
    }
}
