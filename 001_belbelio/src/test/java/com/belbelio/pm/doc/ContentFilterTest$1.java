package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;

import org.springframework.mock.web.MockServletContext;

class ContentFilterTest$1 extends MockServletContext {
    private final ContentFilterTest test;

    ContentFilterTest$1(ContentFilterTest test) {
        this.test = test;
    }

    /**
     * Answers with the mime type stored in the test for the file's extension.
     */
    public String getMimeType(String file) {
        return (String) ContentFilterTest._access$000(test).get(new Path(file).getExtension());
      }
}
