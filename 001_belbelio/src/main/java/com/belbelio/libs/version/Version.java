package com.belbelio.libs.version;

/**
 * Name and version of the product, as shown in logs, the WSRP consumer agent and the server
 * info, and as checked against the license.
 */
public class Version {

    private static final String PRODUCT_NAME = "PM";
    private static final String MAJOR_VERSION = "1";
    private static final String MINOR_VERSION = "0";
    private static final String REVISION = "0";

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    public static String getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * For example "1.0 (revision 0)".
     */
    public static String getFullVersionWithRevision() {
        return MAJOR_VERSION + "." + MINOR_VERSION + " (revision " + REVISION + ")";
    }

}
