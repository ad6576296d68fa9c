/*
 * A test portlet built on DialogPortlet that keeps a stack of two dialogs. newDialog supplies a
 * Main dialog, whose action pushes a Sub dialog with Dialog.addCurrent; the Sub dialog's action
 * pops it with Dialog.removeCurrent, which returns to Main. Main writes its markup directly with a
 * link to its action URL, while Sub renders its sub.vm template under the stack root through
 * InstanceDialog. Each dialog's destroy appends its name to DESTROYED, which the tests read to see
 * which dialogs were released and in what order.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.Factory;
import com.belbelio.pm.dialog.Dialog;
import com.belbelio.pm.dialog.DialogPortlet;
import com.belbelio.pm.dialog.InstanceDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.VelocityContext;

/**
 * Test portlet on a bare DialogPortlet: its main dialog writes its markup itself and pushes a
 * template dialog, which pops itself. Destroyed dialogs are noted in DESTROYED.
 */
public class StackPortlet extends DialogPortlet {

    /**
     * Shared by every instance and across tests, so tests clear it first; the list is synchronized
     * so that concurrent adds stay safe.
     */
    public static final List<String> DESTROYED = Collections.synchronizedList(new ArrayList<String>());

    protected Dialog newDialog(RenderRequest request) {
        return new Main(getPortletConfig());
    }

    public static class Main extends Dialog {

        Main(PortletConfig config) {
            super(config);
        }

        /**
         * Pushing makes Sub the current dialog, so the next render shows the sub dialog.
         */
        public void processAction(ActionRequest request, ActionResponse response) {
            Dialog.addCurrent(request,
                    new Sub(Factory.getTemplateEngine(getPortletContext()), getPortletConfig()));
        }

        /**
         * The link's action URL sends the next action to this dialog, which then pushes Sub.
         */
        public void render(RenderRequest request, RenderResponse response) throws IOException {
            response.setContentType("text/html");
            PortletURL push = response.createActionURL();
            response.getWriter().print("main dialog <a href=\"" + push + "\">push</a>");
        }

        public void destroy() {
            DESTROYED.add("main");
        }
    }

    public static class Sub extends InstanceDialog {

        Sub(com.belbelio.pm.TemplateEngine engine, PortletConfig config) {
            super(engine, config);
        }

        protected String getRootDirectory() {
            return "stack";
        }

        protected String getTemplateName() {
            return "sub.vm";
        }

        protected void prepareContext(RenderRequest request, RenderResponse response,
                VelocityContext context) throws PortletException {
            // The action URL serves as the pop link, since every action on Sub removes it.
            context.put("pop", response.createActionURL());
        }

        public void processAction(ActionRequest request, ActionResponse response) {
            Dialog.removeCurrent(request);
        }

        public void destroy() {
            DESTROYED.add("sub");
        }
    }
}
