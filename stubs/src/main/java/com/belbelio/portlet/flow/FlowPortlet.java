// Stand-in for the maker's flow framework (com.belbelio.portlet.flow, not available): the host that shows the form of step 0, reads it and runs the flow's action.
package com.belbelio.portlet.flow;

import com.belbelio.libs.web.form.BooleanField;
import com.belbelio.libs.web.form.EmailField;
import com.belbelio.libs.web.form.Form;
import com.belbelio.libs.web.form.FormComponent;
import com.belbelio.libs.web.form.TextField;
import com.belbelio.libs.web.form.TextItem;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.dialog.Dialog;
import com.belbelio.pm.dialog.InstanceDialog;
import com.belbelio.pm.dialog.TemplatePortlet;
import com.belbelio.pm.portlet.InstanceSupport;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.VelocityContext;

/**
 * Runs a one-step flow: the registration form, rendered by <code>form.vm</code> with the texts of
 * the <code>localizer</code> bundle in <code>flow/&lt;portlet name&gt;/</code>, and the action
 * named by the init parameter <code>action</code>. The form's error keys, the key of the action's
 * {@link Result} or the message of its {@link ActionFailedException} are shown as texts.
 */
public class FlowPortlet extends TemplatePortlet implements InstanceSupport {

    private Action _action;

    public void init() throws PortletException {
        try {
            _action = (Action) Class.forName(getInitParameter("action")).newInstance();
        } catch (Exception e) {
            throw new PortletException("cannot create action", e);
        }
    }

    protected Dialog newDialog(RenderRequest request) throws PortletException {
        return new FlowDialog(getTemplateEngine(), getPortletConfig(), _action);
    }

    private static class FlowDialog extends InstanceDialog implements Flow {

        private final Action _action;

        private final Form _form;

        /** key of the action's result, once it has run */
        private String _result = null;

        FlowDialog(TemplateEngine engine, PortletConfig config, Action action) {
            super(engine, config);
            _action = action;
            BooleanField groups = new BooleanField("groups", false);
            groups.setItem(new TextItem("premium"));
            _form = new Form(new FormComponent[] {
                new TextField("login", true), new TextField("password", true),
                new EmailField("email", true), new TextField("realName", true), groups});
        }

        public Form getForm(int index) {
            return _form;
        }

        public void processAction(ActionRequest request, ActionResponse response)
                throws PortletException {
            _form.init(request);
            if (!_form.hasError()) {
                try {
                    _result = _action.execute(this, request).getKey();
                } catch (ActionFailedException e) {
                    _form.addError(e.getMessage());
                }
            }
        }

        protected void prepareContext(
                RenderRequest request, RenderResponse response, VelocityContext context) {
            context.put("action", response.createActionURL());
            context.put("form", _form);
            context.put("result", _result);
        }

        protected void cleanupContext(
                RenderRequest request, RenderResponse response, VelocityContext context) {
            if (_result != null) {
                removeCurrent(request);
            }
        }

        protected String getTemplateName() {
            return "form.vm";
        }

        protected String getRootDirectory() {
            return "flow/" + getPortletConfig().getPortletName();
        }
    }
}
