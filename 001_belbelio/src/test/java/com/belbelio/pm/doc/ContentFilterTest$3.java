package com.belbelio.pm.doc;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

class ContentFilterTest$3 implements FilterChain {
    private final ContentFilterTest test;

    ContentFilterTest$3(ContentFilterTest test) {
        this.test = test;
    }

    /**
     * Reached only when the filter passes the request on; it hands true to the test class.
     */
    public void doFilter(ServletRequest req, ServletResponse res) { 
        ContentFilterTest._access$102(test, true); }
}
