package com.belbelio.pm.doc;

import com.belbelio.pm.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

/**
 * Stub document: the filter only stores it in the request. Every accessor throws, so any further
 * use fails the test.
 */
class ContentFilterTest$2$1 implements Document {
    private final ContentFilterTest$2 outer;

    ContentFilterTest$2$1(ContentFilterTest$2 outer) {
        this.outer = outer;
    }

    public InputStream getInputStream() throws IOException {
      throw new UnsupportedOperationException("getInputStream not implemented");
    }

    public long getLastModified() {
      throw new UnsupportedOperationException("getLastModified not implemented");
    }

    public String getMimeType() {
      throw new UnsupportedOperationException("getMimeType not implemented");
    }

    public Reader getReader() throws IOException {
      throw new UnsupportedOperationException("getReader not implemented");
    }

    public URL getURL() {
      throw new UnsupportedOperationException("getURL not implemented");
    }
  }
