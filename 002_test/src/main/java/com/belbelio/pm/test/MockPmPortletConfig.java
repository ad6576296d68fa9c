/*
 * Adds default-value lookups of init parameters to the Spring mock portlet config, which is built
 * over a portlet context.
 */
package com.belbelio.pm.test;

import com.belbelio.pm.portlet.PmPortletConfig;
import com.belbelio.pm.portlet.PmPortletContext;

import org.springframework.mock.web.portlet.MockPortletConfig;

public class MockPmPortletConfig extends MockPortletConfig implements PmPortletConfig {

    public MockPmPortletConfig() {
        this(new MockPmPortletContext());
    }

    public MockPmPortletConfig(PmPortletContext context) {
        super(context);
    }

    public String getInitParameter(String name, String defaultValue) {
        String value = super.getInitParameter(name);
        return value == null ? defaultValue : value;
    }

    public int getInitParameter(String name, int defaultValue)
        throws NumberFormatException
    {
        // The default passes through its string form and is parsed back; e.g. an unset name with
        // default 5 gives "5" and then 5, while a set non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getInitParameter(name, String.valueOf(defaultValue)));
    }
}
