package com.belbelio.libs.util;

/**
 * Maps one string to another, e.g. a container user name to a login.
 */
public interface StringTransformer {

    /**
     * @throws IllegalArgumentException if the string cannot be transformed
     */
    String transform(String string);

}
