/*
 * Wraps the response while a portlet is included from a JSP. Text from getWriter goes straight to
 * the page writer. Bytes from getOutputStream collect in a buffer until flushBuffer decodes them
 * with the encoding read at construction and prints them to that writer. As in the servlet API,
 * one response hands out either the writer or the stream, never both.
 */
package com.belbelio.pm.taglib;

import com.belbelio.pm.portlet.request.BufferedServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

class JspResponse extends HttpServletResponseWrapper {
	private boolean _useStream;
	private boolean _useWriter;
	private PrintWriter _writer;
	private BufferedServletOutputStream _stream;
	private String _encoding;

	JspResponse(HttpServletResponse response, JspWriter writer) {
		super(response);
		_writer = new PrintWriter(writer);
		_stream = new BufferedServletOutputStream();
		_encoding = response.getCharacterEncoding();
	}

	public void flushBuffer() throws IOException {
		_writer.print(_stream.getContent(_encoding));
		_writer.flush();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (_useWriter)
			throw new IllegalStateException("writer already in use");
		_useStream = true;

		_writer.flush();
		return _stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (_useStream)
			throw new IllegalStateException("stream already in use");
		_useWriter = true;
		return _writer;
	}

}
