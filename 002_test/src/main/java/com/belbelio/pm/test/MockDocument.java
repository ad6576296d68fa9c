package com.belbelio.pm.test;

import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.pm.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Mock implementation of a document to fill it with content and time by yourself.
 */
public class MockDocument implements Document {

    /** Content of this document in regard of its charset. */
    private final byte[] _content;

    /** The last modification time of this document - in milliseconds. */
    private final long _lastModified;

    /** The charset to interprete <var>content</var>. */
    private final String _charset;

    /**
     * Creates this document with given binary content and a last-modified time
     * relative to the current time.
     */
    public MockDocument(byte[] content, int modifiedRelative) {
        _content = content;
        // modifiedRelative counts seconds: -60 gives a time one minute before construction. The
        // long factor keeps the product from overflowing int.
        _lastModified = System.currentTimeMillis() + 1000L * modifiedRelative;
        // Binary documents have no charset, so asString and getReader throw IllegalStateException.
        _charset = null;
    }

    /**
     * Creates this document with given binary content.
     */
    public MockDocument(byte[] content) {
        this(content, 0);
    }

    /**
     * Creates this document with given string content and a last-modified time
     * relative to the current time.
     */
    public MockDocument(String content, String charset, int modifiedRelative) {
        try {
            _content = content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset becomes an Error rather than a checked exception.
            throw new MissingDefaultImplementationError("Encoding not supported: " + charset);
        }
        _lastModified = System.currentTimeMillis() + 1000L * modifiedRelative;
        _charset = charset;
    }

    /**
     * Creates this document with given string content.
     */
    public MockDocument(String content, String charset) {
        this(content, charset, 0);
    }


    public InputStream getInputStream() throws IOException {
        // Each call returns a fresh stream over the same bytes.
        return new ByteArrayInputStream(_content);
    }

    public long getLastModified() throws IOException {
        return _lastModified;
    }

    public Reader getReader() throws IOException {
        return new StringReader(asString());
    }

    public byte[] asByteArray() {
        // Returns the stored array itself, so changes by a caller show in later reads of this
        // document.
        return _content;
    }

    public String asString() throws UnsupportedEncodingException {
        if (_charset == null) {
            throw new IllegalStateException("No charset");
        }
        return new String(_content, _charset);
    }

    public URL getURL() {
        try {
            // The path is the identity hash code, so distinct instances normally get distinct
            // URLs. The result is null when the URL constructor rejects the test protocol.
            return new URL("test", null, String.valueOf(System.identityHashCode(this)));
        } catch (MalformedURLException e) {
            return null;
        }
    }

}
