/*
 * A readable document: its content as a byte stream or a character reader, its URL and its
 * last-modified time.
 */
package com.belbelio.pm;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

public interface Document {

    public static final String REQUEST_ATTRIBUTE = Document.class.getName();


    public long getLastModified() throws IOException;

    public InputStream getInputStream() throws IOException;

    public Reader getReader() throws IOException;

    public URL getURL();

}
