package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentManager;

class ContentFilterTest$2 implements DocumentManager {
    private final ContentFilterTest test;

    ContentFilterTest$2(ContentFilterTest test) throws DocumentNotFoundException {
        this.test = test;
    }

    /**
     * An empty path acts as a directory whose index is "index.html". A path whose first element is
     * "test" is missing. Every other path returns a stub document.
     */
    public Document getDocument(Path path) throws DocumentNotFoundException {
        if (path.getLength() == 0) { throw new DirectoryRequestException(path.asString(), "index.html"); }
        else if (path.getElement(0).equals("test")) { throw new DocumentNotFoundException(path.asString());}
        else {
          return new ContentFilterTest$2$1(this);
        }
      }

    public String getOutputEncoding() {
      throw new UnsupportedOperationException("getOutputEncoding not implemented");
    }
}
