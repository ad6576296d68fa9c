/*
 * Holds one servlet output stream and a print writer wrapped around it in the given encoding, and
 * lets a caller claim only one of the two, as a servlet response does. The Internal getters return
 * either object without claiming it or checking the claim.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.libs.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

public class StreamWriterPair{
	private String _encoding;
	private ServletOutputStream _stream;
	private PrintWriter _writer;
	
	private boolean _useStream;
	private boolean _useWriter;

	public StreamWriterPair(ServletOutputStream stream, String encoding) throws UnsupportedEncodingException{
		_encoding = encoding;
		_stream = stream;
		_writer = Util.getPrintWriter( _stream, _encoding );
		_useStream = false;
		_useWriter = false;
	}
	
	public String getEncoding(){
		return _encoding;
	}
	
	public PrintWriter getWriter(){
		if (_useStream)
			throw new IllegalStateException("output stream already in use");
		
		_useWriter = true;
		return _writer;
	}
	
	public PrintWriter getWriterInternal(){
		return _writer;
	}
	
	public ServletOutputStream getOutputStream(){
		if (_useWriter)
			throw new IllegalStateException("writer already in use");
		
		_useStream = true;
		// Characters pending in the writer are pushed first, so they reach the stream before any
		// bytes written through it.
		_writer.flush();
		return _stream;
	}
	
	public ServletOutputStream getOutputStreamInternal(){
		return _stream;
	}
	
	public void flush() throws IOException{
		// The writer is flushed first so its buffered characters land in the stream before the
		// stream itself is flushed.
		_writer.flush();
		_stream.flush();
	}
}
