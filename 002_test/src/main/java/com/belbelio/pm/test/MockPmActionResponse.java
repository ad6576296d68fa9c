package com.belbelio.pm.test;

import com.belbelio.pm.portlet.PmActionResponse;
import com.belbelio.pm.portlet.PmPortletContext;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.portlet.MockActionResponse;

/**
 * Mock implementation of a specific live portal action response. Instance
 * members and method calls exist, which are not part of the specific API, but
 * implemented methods of surrounding APIs, like {@link PortletResponse} or
 * {@link HttpServletResponse}. Only in this cases, a clever default behavior
 * is guaranteed.
 *
 * @see com.belbelio.pm.portlet.PmActionResponse
 */
public class MockPmActionResponse
    extends MockActionResponse implements PmActionResponse
{

    /** The currently delegated HTTP servlet response. */
    private HttpServletResponse _servletResponse = new MockHttpServletResponse();

    /**
     * Creates a mock response with a default portal context.
     */
    public MockPmActionResponse() {
        // Each call creates its own portlet context, which is not shared with other mocks.
        this(new MockPmPortletContext());
    }

    /**
     * Creates a mock response with a default servlet response.
     */
    public MockPmActionResponse(PmPortletContext context) {
        // Only the portal context of the given context reaches the superclass; the portlet context
        // itself is not kept.
        super(context.getPortalContext());
    }


    public HttpServletResponse getServletResponse() {
        // Until replaced, this is a servlet response created per instance and separate from the
        // portlet response.
        return _servletResponse;
    }

    /**
     * Sets the HTTP servlet response, which will be returned within
     * {@link #getServletResponse()}.
     */
    public void setServletResponse(HttpServletResponse servletResponse) {
        // Any value, including null, is stored and returned as is.
        _servletResponse = servletResponse;
    }

}
