/*
 * Names the application "pm" to the inherited license listener.
 */
package com.belbelio.pm;

public class LicenseListener
        extends com.belbelio.libs.licensekey.LicenseListener {
    @Override
    protected String getApplication() {
        return "pm";
    }
}
