/*
 * Turns a reader into a byte stream by encoding on demand: read drains a byte buffer and calls
 * fill when it is empty, and fill pulls characters from the reader into a char buffer and encodes
 * them. Both buffers stay in read mode between calls, and two flags record whether the reader is
 * exhausted and whether the encoder is flushed.
 */
package com.belbelio.libs.fileutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * The characters of a reader as bytes in the given encoding. Characters the encoding cannot
 * represent are replaced. Closing the stream closes the reader.
 */
public class ReaderInputStream extends InputStream {

    private final Reader _reader;
    private final CharsetEncoder _encoder;
    private final CharBuffer _chars = CharBuffer.allocate(1024);
    private final ByteBuffer _bytes = ByteBuffer.allocate(4096);
    private boolean _endOfInput;
    private boolean _done;

    public ReaderInputStream(Reader reader, String encoding) throws UnsupportedEncodingException {
        _reader = reader;
        try {
            _encoder = Charset.forName(encoding).newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
        // both buffers start empty and in read mode
        _chars.flip();
        _bytes.flip();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masks to 0..255, so a byte of 0xff returns 255 rather than -1, which would be taken as
        // end of stream.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!_bytes.hasRemaining() && !fill()) {
            return -1;
        }
        int count = Math.min(len, _bytes.remaining());
        _bytes.get(b, off, count);
        return count;
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }

    /**
     * Encodes more characters; false when everything has been delivered.
     */
    private boolean fill() throws IOException {
        _bytes.clear();
        // Loops until at least one byte is produced, because a pass may consume characters yet
        // output nothing.
        while (_bytes.position() == 0 && !_done) {
            if (!_endOfInput) {
                // compact keeps characters the encoder left unconsumed and opens the buffer for
                // writing; the flip below returns it to read mode.
                _chars.compact();
                if (_reader.read(_chars) < 0) {
                    _endOfInput = true;
                }
                _chars.flip();
            }
            CoderResult result = _encoder.encode(_chars, _bytes, _endOfInput);
            // The encoder is flushed only after input ended and the final encode consumed
            // everything; setting done ends the loop and makes later fills return false.
            if (result.isUnderflow() && _endOfInput && _encoder.flush(_bytes).isUnderflow()) {
                _done = true;
            }
        }
        _bytes.flip();
        return _bytes.hasRemaining();
    }

}
