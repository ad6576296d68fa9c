package com.belbelio.pm.test;

import com.belbelio.pm.portlet.PmPortletContext;
import com.belbelio.pm.portlet.PmRenderResponse;

import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * Mock implementation of a specific liveportal render response. Instance
 * members and method calls exist, which are not part of the specific API, but
 * implemented methods of surrounding APIs, like {@link PortletResponse} or
 * {@link HttpServletResponse}. Only in this cases, a clever default behavior
 * is guaranteed.
 *
 * @see com.belbelio.pm.portlet.PmRenderResponse
 */
public class MockPmRenderResponse
    extends MockRenderResponse implements PmRenderResponse
{

    /** The last instance, returned within a call of a createXxxURL method. */
    private MockPortletURL _portletUrl;

    /** The currently delegated HTTP servlet response. */
    private HttpServletResponse _servletResponse = new MockHttpServletResponse();

    /**
     * Creates a mock response with a default portal context.
     */
    public MockPmRenderResponse() {
        // Each call creates its own portlet context, which is not shared with other mocks.
        this(new MockPmPortletContext());
    }

    /**
     * Creates a mock response with a default servlet response.
     */
    public MockPmRenderResponse(PmPortletContext context) {
        // Only the portal context of the given context reaches the superclass.
        super(context.getPortalContext());
    }


    public PortletURL createActionURL() {
        // Each create call makes a new URL and remembers it, replacing the previous one, so
        // getLastCreatedPortletURL sees only the latest of all three kinds.
        _portletUrl =
            new MockPortletURL(getPortalContext(), "", "action");
        return _portletUrl;
    }

    public PortletURL createRenderURL() {
        _portletUrl =
            new MockPortletURL(getPortalContext(), "", "render");
        return _portletUrl;
    }

    public PortletURL createResetURL() {
        _portletUrl =
            new MockPortletURL(getPortalContext(), "", "reset");
        return _portletUrl;
    }

    /** Getter for testcoding purposes. */
    public MockPortletURL getLastCreatedPortletURL() {
        // Null until one of the create methods has been called.
        return _portletUrl;
    }

    public HttpServletResponse getServletResponse() {
        // Until replaced, this is a servlet response created per instance and separate from the
        // render output.
        return _servletResponse;
    }

    /**
     * Sets the HTTP servlet response, which will be returned within
     * {@link #getServletResponse()}.
     */
    public void setServletResponse(HttpServletResponse response) {
        _servletResponse = response;
    }

}
