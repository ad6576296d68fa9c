package com.belbelio.libs.base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Collects the bytes written and gives their Base64 form after close. Writing never fails, so the
 * write and close methods declare no IOException.
 */
public class Base64EncodeOutputStream extends OutputStream {

    private final boolean _lineBreaks;
    private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
    private String _encoded;

    /**
     * @param lineBreaks true to break the output into lines of 76 characters, false for a single
     *        line, as needed for header values
     */
    public Base64EncodeOutputStream(boolean lineBreaks) {
        _lineBreaks = lineBreaks;
    }

    @Override
    public void write(int b) {
        assertOpen();
        _bytes.write(b);
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        assertOpen();
        _bytes.write(b, off, len);
    }

    @Override
    public void close() {
        if (_encoded == null) {
            _encoded = new String(Base64.encodeBase64(_bytes.toByteArray(), _lineBreaks));
        }
    }

    /**
     * @throws IllegalStateException if the stream has not been closed
     */
    public String asString() {
        if (_encoded == null) {
            throw new IllegalStateException("stream not closed");
        }
        return _encoded;
    }

    private void assertOpen() {
        if (_encoded != null) {
            throw new IllegalStateException("stream closed");
        }
    }

}
