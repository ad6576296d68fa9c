package com.belbelio.pm.dialog;

import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.portlet.PmPortletRequest;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;

/**
 * A <code>TemplateDialog</code> that looks for its templates in a specific directory and names the
 * templates the same as the dialog class itself. The return value of
 * <code>#getInternalTemplatePath</code> is
 * <ul>
 *   <li><code>/{#{@link #getRootDirectory()}}/</code> in case of the respective input parameter
 *     <code>KEY_USE_COMMON_TEMPLATES</code> is set to <code>true</code> and</li>
 *   <li><code>/{#{@link #getRootDirectory()}}/{#{@link #getInstanceName(PortletRequest)}}/</code>
 *     otherwise.</li>
 * </ul>
 * So for example a dialog in package <code>com.belbelio.pm.dialog.test</code> whose setup has an
 * instance name of <code>FooBar</code> can use the template named
 * <code>{@value Util#getPackagePath(Class)}/FooBar/Dialog.vm</code>, assuming the root dialog
 * directory is configured to be <code>{@value Util#getPackagePath(Class)}</code> and the dialog is
 * named <code>Dialog</code>.
 */
public abstract class InstanceDialog extends TemplateDialog {

    public static final String KEY_USE_COMMON_TEMPLATES = "useCommonTemplates";

    public InstanceDialog(TemplateEngine engine, PortletConfig config) {
        super(engine, config);
    }

    protected abstract String getRootDirectory();

    @Override
    protected final String getInternalTemplatePath(PortletRequest request) {
        StringBuilder result = new StringBuilder();
        result.append('/').append(getRootDirectory()).append('/');
        // Boolean.valueOf accepts only "true", ignoring case. Any other value selects the
        // per-instance directory. Example: root "dlg" and instance "FooBar" give "/dlg/FooBar/";
        // with useCommonTemplates=true the result is "/dlg/".
        if (!Boolean.valueOf(getInitParameter(KEY_USE_COMMON_TEMPLATES, "false"))) {
            String instanceName = getInstanceName(request);
            // With no instance name, the common directory is used.
            if (instanceName != null) {
                result.append(instanceName).append('/');
            }
        }
        return result.toString();
    }

    protected static final String getInstanceName(PortletRequest request) {
        // The request must be a PmPortletRequest, otherwise ClassCastException.
        return ((PmPortletRequest) request).getPortletId().getInstanceName();
    }

}
