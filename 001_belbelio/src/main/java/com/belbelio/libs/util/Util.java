package com.belbelio.libs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class Util {

    /**
     * Java serialization of the object.
     *
     * @throws IllegalArgumentException if the object cannot be serialized
     */
    public static byte[] asBytes(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize: " + object, e);
        }
    }

    /**
     * Counterpart of asBytes.
     *
     * @throws IllegalArgumentException if the bytes do not hold a serialized object
     */
    public static Object asObject(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot deserialize object", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize object", e);
        }
    }

    /**
     * A null array gives null.
     */
    public static <T> List<T> asList(T[] array) {
        return array == null ? null : Arrays.asList(array);
    }

    /**
     * A modifiable set keeping the array's order; a null array gives an empty set.
     */
    public static <T> Set<T> asSet(T[] array) {
        return array == null
                ? new LinkedHashSet<T>()
                : new LinkedHashSet<T>(Arrays.asList(array));
    }

    /**
     * Merges the template with the context.
     *
     * @throws org.apache.velocity.exception.VelocityException if merging fails
     */
    public static String evaluate(Template template, VelocityContext context) {
        StringWriter out = new StringWriter();
        template.merge(context, out);
        return out.toString();
    }

    /**
     * The class name without its package, e.g. "Foo" or "Outer$Inner".
     */
    public static String getClassName(Class<?> type) {
        String name = type.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * The package as a path with a trailing "/", e.g. "com/belbelio/playland/"; "" for the default
     * package.
     */
    public static String getPackagePath(Class<?> type) {
        String name = type.getName();
        return name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/');
    }

    /**
     * Hex form of the MD5 digest of the string's UTF-8 bytes.
     */
    public static String getMd5Digest(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return ByteArrayUtil.byteArrayToHexString(digest.digest(string.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new MissingDefaultImplementationError("MD5 not supported");
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
        }
    }

    /**
     * A writer without automatic flushing; callers flush it.
     */
    public static PrintWriter getPrintWriter(OutputStream out, String encoding)
            throws UnsupportedEncodingException {
        return new PrintWriter(new OutputStreamWriter(out, encoding));
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        throwable.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

}
