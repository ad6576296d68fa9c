package com.belbelio.pm.test;

import com.belbelio.pm.portlet.PmPortletContext;
import com.belbelio.pm.portlet.PmRenderRequest;

/**
 * Mock implementation of a specific live portal render request. Fill it with
 * all values your code needs.
 *
 * @see com.belbelio.pm.portlet.PmRenderRequest
 */
public class MockPmRenderRequest
    extends MockPmPortletRequest implements PmRenderRequest
{

    /** The current nested content. */
    private String _nestedContent;


    /**
     * Creates a mock request with a default portlet and host config.
     */
    public MockPmRenderRequest() {
        // Each call creates its own portlet context, which is not shared with other mocks.
        this(new MockPmPortletContext());
    }

    /**
     * Creates a mock request with a default host config.
     */
    public MockPmRenderRequest(PmPortletContext context) {
        super(context);
    }


    public String getNestedContent() {
        // Null until setNestedContent is called.
        return _nestedContent;
    }

    /**
     * Sets the nested content within {@link #getNestedContent()}.
     */
    public void setNestedContent(String nestedContent) {
        _nestedContent = nestedContent;
    }

}
