// Stand-in for the maker's licence check library (com.belbelio.libs.licensekey), which is not
// available. The real licence format and its verification are unknown, so validate always
// refuses.
package com.belbelio.libs.licensekey;

import java.io.File;

/**
 * The licence read by a LicenseListener from the licence file of an application.
 */
public class License {

    private final File _file;
    private final String _application;

    License(File file, String application) {
        _file = file;
        _application = application;
    }

    /**
     * Identifies the licence; here the path of the licence file it was read from.
     */
    public String getId() {
        return _file.getPath();
    }

    /**
     * This stand-in cannot verify a licence and refuses every one.
     */
    public void validate() throws InvalidLicenseException {
        throw new InvalidLicenseException("licence of " + _application + " in " + _file
                + " cannot be verified (licence check stand-in)");
    }
}
