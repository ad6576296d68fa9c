package com.belbelio.pm.portlet;

/**
 * Represents data in an upload of a user.
 */
public interface Upload extends com.belbelio.libs.http.Upload {
    String getFilename();
    String getFieldname();
    byte[] getBytes();
}
