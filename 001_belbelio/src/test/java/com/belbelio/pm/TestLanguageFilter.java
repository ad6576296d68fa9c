package com.belbelio.pm;

/**
 * Package visible as it is used by test only.
 *
 * @see LanguageFilterTest
 */
class TestLanguageFilter extends LanguageFilter {

    private final LanguageFilterTest _test;

    TestLanguageFilter(LanguageFilterTest test) {
        super();
        _test = test;
    }

    /**
     * The host config comes from the test instead of the servlet context, so the filter runs
     * without a Spring context.
     */
    protected HostConfig getHostConfig() {
        return LanguageFilterTest.getHostConfig(_test);
    }

}
