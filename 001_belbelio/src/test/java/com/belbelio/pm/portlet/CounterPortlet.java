/*
 * The prepare methods fill the Velocity context for the view and edit modes. The processAction
 * methods turn action parameters into a render parameter or into stored preferences. _renders
 * belongs to the instance, so the count spans every view render of one portlet object. The nested
 * Validator rejects a preference set whose greeting is missing or empty.
 */
package com.belbelio.pm.portlet;

import java.io.IOException;
import java.util.Collections;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PreferencesValidator;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ValidatorException;

import org.apache.velocity.VelocityContext;

/**
 * Test portlet on VelocityPortlet: counts its renders, says what an action sent and edits its
 * greeting preference. With the init parameter "fail" it fails to render.
 */
public class CounterPortlet extends VelocityPortlet {

    /**
     * Incremented before each view render that passes the fail check, so the first such render
     * shows 1.
     */
    private int _renders;

    protected void prepareView(RenderRequest request, RenderResponse response,
            VelocityContext context) throws PortletException {
        // Checked before the counter is touched, so a failing render leaves the count unchanged.
        if (getInitParameter("fail", null) != null) {
            throw new PortletException("failing as configured");
        }
        context.put("renders", ++_renders);
        // When the greeting preference is missing, null is put in the context.
        context.put("greeting", request.getPreferences().getValue("greeting", null));
        context.put("said", request.getParameter("said"));
        // The action URL lets the template build a form or link that reaches processActionView.
        context.put("action", response.createActionURL());
    }

    protected void prepareEdit(RenderRequest request, RenderResponse response,
            VelocityContext context) {
        context.put("greeting", request.getPreferences().getValue("greeting", null));
        context.put("action", response.createActionURL());
    }

    /**
     * Copies say into the said render parameter, which prepareView then exposes. Without a say
     * parameter the render parameters are left as they are.
     */
    protected void processActionView(ActionRequest request, ActionResponse response) {
        if (request.getParameter("say") != null) {
            response.setRenderParameter("said", request.getParameter("say"));
        }
    }

    /**
     * Each action parameter is stored as a preference of the same name, so greeting=Hi sets
     * greeting to Hi. store() can throw ValidatorException, a PortletException, and the mode then
     * stays edit because setPortletMode is not reached.
     */
    protected void processActionEdit(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        PortletPreferences prefs = request.getPreferences();
        for (Object name : Collections.list(request.getParameterNames())) {
            prefs.setValue((String) name, request.getParameter((String) name));
        }
        prefs.store();
        response.setPortletMode(PortletMode.VIEW);
    }

    /** Refuses an empty greeting. */
    public static class Validator implements PreferencesValidator {
        /**
         * The empty-string default makes a missing greeting fail in the same way as an empty one.
         */
        public void validate(PortletPreferences prefs) throws ValidatorException {
            if (prefs.getValue("greeting", "").length() == 0) {
                throw new ValidatorException("empty greeting", Collections.singleton("greeting"));
            }
        }
    }
}
