package com.belbelio.libs.base64;

import org.apache.commons.codec.binary.Base64;

public class Codec {

    /**
     * Decodes Base64 text; line breaks and other non-Base64 characters are ignored.
     */
    public static byte[] decode(String base64) {
        return Base64.decodeBase64(base64.getBytes());
    }

}
