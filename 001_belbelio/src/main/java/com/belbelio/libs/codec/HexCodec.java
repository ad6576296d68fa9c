package com.belbelio.libs.codec;

import com.belbelio.libs.util.ByteArrayUtil;
import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.io.UnsupportedEncodingException;

/**
 * Hex form of a string's UTF-8 bytes, e.g. "/a" gives "2f61". Safe for any URL path segment.
 */
public class HexCodec {

    private static final String ENCODING = "UTF-8";

    public static String encode(String text) {
        try {
            return ByteArrayUtil.byteArrayToHexString(text.getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
        }
    }

    /**
     * @throws IllegalArgumentException if the text is not hex
     */
    public static String decode(String hex) {
        try {
            return new String(ByteArrayUtil.hexStringToByteArray(hex), ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
        }
    }

}
