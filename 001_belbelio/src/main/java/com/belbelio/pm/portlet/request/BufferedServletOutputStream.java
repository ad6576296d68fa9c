/*
 * Captures everything written to it in an in-memory byte buffer, which grows from 4096 bytes as
 * needed. getContent decodes the captured bytes with a caller-chosen encoding.
 */
package com.belbelio.pm.portlet.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class BufferedServletOutputStream extends ServletOutputStream {

    public static final int INITIAL_BUFFER_SIZE = 4096;

    private ByteArrayOutputStream _buffer = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);

    /**
     * The only write override. The inherited array writes call it once per byte, so every write
     * path ends up in the buffer.
     */
    public void write(int b) throws IOException {
        _buffer.write(b);
    }

    public String getContent(String encoding) throws IOException {
        return _buffer.toString(encoding);
    }
}
