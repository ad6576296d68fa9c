/*
 * Holds an output stream together with a PrintWriter built over it in the given encoding, and
 * hands out one or the other but not both, as a servlet response does. The Internal getters skip
 * that check, so code can still write through either side. getOutputStream and flush push the
 * writer's buffered text into the stream first, so it comes out before bytes written later.
 */
package com.belbelio.pm.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

public class StreamWriterPair {

  private String _encoding;
  private ServletOutputStream _stream;
  private PrintWriter _writer;
  private boolean _useStream;
  private boolean _useWriter;

  public StreamWriterPair(ServletOutputStream stream, String encoding)
      throws UnsupportedEncodingException {
    _encoding = encoding;
    _stream = stream;
    _writer = com.belbelio.libs.util.Util.getPrintWriter(_stream, _encoding);
    _useStream = false;
    _useWriter = false;
  }

  public String getEncoding() {
    return _encoding;
  }

  public PrintWriter getWriter() {
    if (_useStream) {
      throw new IllegalStateException("output stream already in use");
    }
    _useWriter = true;
    return _writer;
  }

  /**
   * Returns the writer without checking or marking its use.
   */
  public PrintWriter getWriterInternal() {
    return _writer;
  }

  public ServletOutputStream getOutputStream() {
    if (_useWriter) {
      throw new IllegalStateException("writer already in use");
    }
    _useStream = true;
    _writer.flush();
    return _stream;
  }

  /**
   * Returns the stream without checking or marking its use.
   */
  public ServletOutputStream getOutputStreamInternal() {
    return _stream;
  }

  public void flush() throws IOException {
    _writer.flush();
    _stream.flush();
  }
}
