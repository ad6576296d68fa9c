/*
 * Initialises StackPortlet and renders its main dialog, whose output must start with a link. It
 * then checks that one action leaves a StackPortlet.Sub dialog as the current one.
 */
package com.belbelio.pm.test;

import com.belbelio.pm.dialog.Dialog;
import com.belbelio.pm.portlet.StackPortlet;

/**
 * A dialog portlet under the mocked contexts of AbstractPortletTest.
 */
public class StackPortletTest extends AbstractPortletTest {

    protected Class<?> getPortletClass() {
        return StackPortlet.class;
    }

    public void testRenderAndPush() throws Exception {
        _portlet.init(_config);
        _portlet.render(_renderRequest, _renderResponse);
        assertTrue(_renderResponse.getContentAsString().startsWith("main dialog <a href="));
        _portlet.processAction(_actionRequest, _actionResponse);
        assertTrue(Dialog.getCurrent(_renderRequest) instanceof StackPortlet.Sub);
    }
}
