package com.belbelio.libs.codec;

import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Form URL encoding (application/x-www-form-urlencoded) with UTF-8.
 */
public class UrlCodec {

    /**
     * For templates, which call the static methods through an instance.
     */
    public static final UrlCodec INSTANCE = new UrlCodec();

    private static final String ENCODING = "UTF-8";

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
        }
    }

    /**
     * @throws IllegalArgumentException if the text holds a malformed "%" escape
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
        }
    }

}
