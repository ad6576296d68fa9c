// Stand-in for the maker's licence check library (com.belbelio.libs.licensekey), which is not
// available. The real key format and its verification are unknown, so this stand-in reads the
// licence file it is given and then refuses it: validate never succeeds.
package com.belbelio.libs.licensekey;

import com.belbelio.libs.xml.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Licence key of the product, read from a licence file.
 */
public class LicenseKey {

    private final InvalidLicenseException _error;

    /**
     * A key that holds the error why there is no usable licence; validate throws it.
     */
    public LicenseKey(InvalidLicenseException error) {
        _error = error;
    }

    /**
     * Reads the licence file; an unreadable file throws IOException. The key read is refused by
     * validate, as this stand-in cannot verify it.
     */
    public LicenseKey(File file) throws IOException, ParseException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // read to the end, so an unreadable file shows here
            }
        } finally {
            in.close();
        }
        _error = new InvalidLicenseException(
                "licence in " + file + " cannot be verified (licence check stand-in)");
    }

    /**
     * Checks the key for a product and its major version; this stand-in always refuses it.
     */
    public void validate(String product, String majorVersion) throws InvalidLicenseException {
        throw new InvalidLicenseException(
                "no valid licence for " + product + " " + majorVersion + ": " + _error.getMessage(),
                _error);
    }
}
