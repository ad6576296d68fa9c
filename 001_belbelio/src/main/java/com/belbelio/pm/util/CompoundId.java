/*
 * Turns an array of strings into a compact hex string and back, so the string can serve as a
 * stable identifier for subclasses. Encoding serializes the array with Java object serialization,
 * drops the leading bytes that every serialized string array shares, and hex-encodes the rest.
 * Decoding restores those bytes before deserializing. Both forms are computed once in the
 * constructors, and equality and hashing rest only on the string form.
 */
package com.belbelio.pm.util;

import com.belbelio.libs.util.ByteArrayUtil;
import com.belbelio.libs.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public abstract class CompoundId {
    // serialization header shared by all encoded arrays; left out of the string form
    private static final byte[] PREFIX = calculateCommonPrefix();

    private String[] _asArray;
    private String _asString;

    /**
     * Precondition: the array must be non-null. Null elements are serialized like any other and
     * come back as null.
     */
    protected CompoundId(String[] array) {
        assertNotNull(array);
        _asArray = array;
        _asString = encode(array);
    }

    /**
     * Throws IllegalArgumentException if the string does not decode to a string array; an accepted
     * string is kept as given and returned by asString.
     */
    protected CompoundId(String string) throws IllegalArgumentException {
        assertNotNull(string);
        _asArray = decode(string);
        _asString = string;
    }

    protected String[] asArray() {
        return _asArray;
    }

    public String asString() {
        return _asString;
    }

    /**
     * The concrete subclass is ignored here: ids of two different subclasses built from the same
     * elements compare equal.
     */
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CompoundId))
            return false;
        CompoundId other = (CompoundId) o;
        return _asString.equals(other._asString);
    }

    public final int hashCode() {
        return _asString.hashCode();
    }

    public String toString() {
        return Util.getClassName(getClass()) + Arrays.asList(_asArray);
    }

    /**
     * Example: for a two-element array the serialized bytes are the shared prefix, then the
     * four-byte length 2, then the two strings; only the length and the strings are hex-encoded.
     */
    private static String encode(String[] array) {
        byte[] bytes = encodeInternal(array);
        byte[] tail = removePrefix(bytes, PREFIX.length);
        return ByteArrayUtil.byteArrayToHexString(tail);
    }

    private static String[] decode(String string) throws IllegalArgumentException {
        byte[] bytes = ByteArrayUtil.hexStringToByteArray(string);
        // Prepending the prefix makes the bytes a complete serialization stream again, which
        // ObjectInputStream needs to read its header.
        byte[] full = join(PREFIX, bytes);
        return decodeInternal(full);
    }

    private static byte[] encodeInternal(String[] array) {
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            out = new ObjectOutputStream(byteStream);
            out.writeObject(array);
            out.flush();
            return byteStream.toByteArray();
        } catch (IOException e) {
            throw new AssertionError("IOException occured writing to ByteArrayOutputStream");
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    private static String[] decodeInternal(byte[] bytes) throws IllegalArgumentException {
        ObjectInputStream in = null;
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            in = new ObjectInputStream(byteStream) {
                // Only String and String[] class descriptors are resolved; any other class named
                // in the stream is rejected before it is loaded.
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!String[].class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name,
                                "unexpected class in compound id");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (String[]) in.readObject();
        }
        catch (IOException e) {
            // Rejected classes and malformed stream bytes arrive here as IOException.
            throw new IllegalArgumentException(e.toString());
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The serialized empty array ends with its four-byte length. Removing those four bytes leaves
     * the header and array class descriptor that come before the length in every serialized string
     * array.
     */
    private static byte[] calculateCommonPrefix() {
        byte[] encodedEmptyArray = encodeInternal(new String[0]);
        int arrayLengthCodeBytes = 4;
        return removeTail(encodedEmptyArray, arrayLengthCodeBytes);
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    static byte[] removePrefix(byte[] bytes, int length) {
        byte[] tail = new byte[bytes.length - length];
        System.arraycopy(bytes, length, tail, 0, tail.length);
        return tail;
    }

    private static byte[] removeTail(byte[] bytes, int length) {
        byte[] head = new byte[bytes.length - length];
        System.arraycopy(bytes, 0, head, 0, head.length);
        return head;
    }

    private void assertNotNull(Object o) {
        if (o == null)
            throw new IllegalArgumentException("constructor must no be called with null argument");
    }
}
