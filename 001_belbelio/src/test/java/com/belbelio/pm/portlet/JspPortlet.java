package com.belbelio.pm.portlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Test portlet rendering the JSP named by its init parameter "jsp" through its request dispatcher;
 * without one it writes nothing.
 */
public class JspPortlet extends AbstractPortlet {

    public void processAction(ActionRequest request, ActionResponse response) {
        response.setRenderParameter("said", request.getParameter("say"));
    }

    public void render(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        if (getInitParameter("jsp", null) == null) {
            return;
        }
        response.setContentType("text/html");
        getPortletContext().getRequestDispatcher(getInitParameter("jsp")).include(request, response);
    }
}
