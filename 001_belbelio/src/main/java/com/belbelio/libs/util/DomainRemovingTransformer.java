package com.belbelio.libs.util;

/**
 * Turns the name of a user the container authenticated in a Windows domain or a Kerberos realm
 * into its login: "CORP\alice" and "alice@CORP.EXAMPLE" both give "alice"; other names stay.
 */
public class DomainRemovingTransformer implements StringTransformer {

    public String transform(String string) {
        String login = string.substring(string.lastIndexOf('\\') + 1);
        int at = login.indexOf('@');
        return at < 0 ? login : login.substring(0, at);
    }

}
