/*
 * Serves as the end of the filter chain in LanguageFilterTest and records the request the filter
 * passes on, along with its locales. Every getter except isDone throws IllegalStateException until
 * doFilter has run. isWrapped checks by identity whether that request differs from the test's
 * original request.
 */
package com.belbelio.pm;

import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*
 * Package visible as it is used by test only.
 * The wrapper request is recorded as result.
 */
class MockChain implements FilterChain {

    private final LanguageFilterTest _test;
    private boolean _done = false;
    private List _locales;
    private HttpServletRequest _resultingRequest;

    MockChain(LanguageFilterTest test) {
        _test = test;
    }

    public void doFilter(ServletRequest req, ServletResponse res) {
        _done = true;
        // The locale enumeration is copied when doFilter is called, so later reads see the locales
        // the filter passed on.
        _locales = Collections.list(((HttpServletRequest) req).getLocales());
        _resultingRequest = (HttpServletRequest) req;
    }

    public List getLocales() {
        assertDone();
        return _locales;
    }

    public HttpSession getSession() {
        assertDone();
        // Passing false returns null when there is no session instead of creating one.
        return _resultingRequest.getSession(false);
    }

    public boolean isWrapped() {
        assertDone();
        return _resultingRequest != LanguageFilterTest.getRequest(_test);
    }

    public boolean isDone() {
        return _done;
    }

    private void assertDone() {
        if (!_done) {
            throw new IllegalStateException("Filter not done!");
        }
    }

}
