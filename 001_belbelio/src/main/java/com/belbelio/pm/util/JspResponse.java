/*
 * Lets code written against a servlet response send its output into a JSP writer. Writer output
 * goes straight to a PrintWriter over the JspWriter, while stream output collects in a buffer that
 * flushBuffer decodes with the wrapped response's character encoding and prints there. As with a
 * plain response, only one of writer and stream may be taken.
 */
package com.belbelio.pm.util;

import com.belbelio.pm.portlet.request.BufferedServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

public class JspResponse extends HttpServletResponseWrapper {

  private boolean _useStream;
  private boolean _useWriter;
  private PrintWriter _writer;
  private BufferedServletOutputStream _stream;
  private String _encoding;

  public JspResponse(HttpServletResponse response, JspWriter writer) {
    super(response);
    _writer = new PrintWriter(writer);
    _stream = new BufferedServletOutputStream();
    _encoding = response.getCharacterEncoding();
  }

  /**
   * Writes the content buffered in the stream to the JSP writer and flushes it.
   */
  @Override
  public void flushBuffer() throws IOException {
    _writer.print(_stream.getContent(_encoding));
    _writer.flush();
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    if (_useWriter) {
      throw new IllegalStateException("writer already in use");
    } else {
      _useStream = true;
      // Pending writer text goes to the JSP writer now, ahead of anything later written to the
      // buffered stream.
      _writer.flush();
      return _stream;
    }
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if (_useStream) {
      throw new IllegalStateException("stream already in use");
    } else {
      _useWriter = true;
      return _writer;
    }
  }
}
