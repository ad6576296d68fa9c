// Stand-in for the maker's licence check library (com.belbelio.libs.licensekey), which is not
// available. It refuses every licence; see LicenseKey and License.
package com.belbelio.libs.licensekey;

/**
 * A licence that is missing, unreadable or not valid for the product.
 */
public class InvalidLicenseException extends Exception {

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
