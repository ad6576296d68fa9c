/*
 * Renders a dialog by merging a Velocity template into the response. render builds a context from
 * the request and a locale-specific bundle, adds the beans named in an init parameter, and lets
 * the subclass fill the context in prepareContext. It then merges the template and calls
 * cleanupContext. Templates, the localizer bundle and other resources are all found in one
 * directory: the context's internal resource directory joined with the subclass's internal
 * template path.
 */
package com.belbelio.pm.dialog;

import com.belbelio.libs.pm.TextTool;
import com.belbelio.libs.util.Util;
import com.belbelio.libs.web.form.ItemTool;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PmPortletRequest;
import com.belbelio.pm.util.RequestUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.VelocityException;

/**
 * A convenient superclass for all dialogs, binding
 * <dl>
 * <dt>dialog logic</dt>
 * <dd>a class extending {@link Dialog}</dd>
 * <dt>template</dt>
 * <dd>a velocity template located in the source directory at {@link #getInternalTemplatePath(PortletRequest)} with the name
 * {@link #getTemplateName()}</dd>
 * <dt>localization</dt>
 * <dd>a resource bundle located in the source directory at {@link #getTemplatePath(PortletRequest)} with the name <tt>localizer</tt> containing
 * locale specific parts of the template's text</dd>
 * </dl>
 * Remember in your session exist more than one dialogs. Even your dialog exist more than one.
 * It is not a singleton.
 */
public abstract class TemplateDialog extends Dialog {

    private final TemplateEngine _engine;

    protected TemplateDialog(TemplateEngine engine, PortletConfig config) {
        super(config);
        _engine = engine;
    }

    protected TemplateEngine getTemplateEngine() {
        return _engine;
    }

    @Override
    public final void render(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        VelocityContext context;
        // Only IOExceptions from building the context are wrapped here; PortletExceptions from
        // prepareContext pass through unchanged.
        try {
            context = RequestUtil.createVelocityContext(
                    request, response, getResourceBundle(request));
            TemplatePortlet.propagateBeans(getPortletConfig(), context);
            prepareContext(request, response, context);
        } catch (IOException e) {
            throw new PortletException("Cannot prepare context", e);
        }
        renderTemplate(request, response, context);
        // Runs only if merging succeeded; an exception from renderTemplate skips cleanup.
        cleanupContext(request, response, context);
    }

    protected abstract void prepareContext(
            RenderRequest request,
            RenderResponse response,
            VelocityContext context) throws PortletException, IOException;

    protected void cleanupContext(
            RenderRequest request,
            RenderResponse response,
            VelocityContext context) throws PortletException {
    }

    private void renderTemplate(
            RenderRequest request,
            RenderResponse response,
            VelocityContext context) throws PortletException, IOException {
        try {
            // Set before getWriter is requested, as the portlet API requires.
            response.setContentType("text/html");
            Template template = getInternalTemplate(request, getTemplateName());
            template.merge(context, response.getWriter());
        } catch (IOException e) {
            throw e;
        } catch (MethodInvocationException e) {
            throw new PortletException(e.getMessage(), e.getWrappedThrowable());
        } catch (Exception e) {
            throw new PortletException(e);
        }
    }

    protected final Template getInternalTemplate(PortletRequest request, String templateName)
            throws VelocityException {
        // No separator is added before the name. For example, a resource directory /res and an
        // internal path com/x/ give /res/com/x/, and the template Foo.vm is then fetched as
        // /res/com/x/Foo.vm.
        return _engine.getTemplate(getTemplatePath(request) + templateName);
    }

    protected final String getTemplatePath(PortletRequest request) {
        String internalTemplatePath = getInternalTemplatePath(request);
        // Adds a leading slash when it is missing, so the join with the resource directory keeps a
        // separator; no trailing slash is added.
        if (!internalTemplatePath.startsWith("/")) {
            internalTemplatePath = "/" + internalTemplatePath;
        }
        return getPortletContext().getInternalResourceDir() + internalTemplatePath;
    }

    /**
     * The default comes from the runtime class, so subclasses in different packages use different
     * directories.
     */
    protected String getInternalTemplatePath(PortletRequest request) {
        return Util.getPackagePath(getClass());
    }

    protected String getTemplateName() {
        return Util.getClassName(getClass()) + ".vm";
    }

    @Override
    protected final ResourceBundle getResourceBundle(PortletRequest request) throws IOException {
        // Replaces the config-based lookup: the bundle named localizer is loaded from the template
        // directory. Its locale is chosen by the host context from all the locales the request
        // accepts. The request must be a PmPortletRequest.
        return getPortletContext().getResourceBundle(
                getLocalizerPath(request), getValidLocale((PmPortletRequest) request));
    }

    protected final InputStream getResourceAsStream(PortletRequest request, String name)
            throws IOException {
        return getResourceAsStream(getResourcePath(request, name));
    }

    protected final void addLocalizers(RenderRequest request, VelocityContext context)
            throws IOException {
        // Puts the bundle under text, and an item helper built from it and the request locale
        // under items, for templates to use.
        TextTool text = new TextTool(getResourceBundle(request));
        context.put("text", text);
        context.put("items", new ItemTool(text, request.getLocale()));
    }

    private String getLocalizerPath(PortletRequest request) {
        return getResourcePath(request, "localizer");
    }

    private String getResourcePath(PortletRequest request, String name) {
        return getTemplatePath(request) + name;
    }

    private InputStream getResourceAsStream(String resourcePath) throws FileNotFoundException {
        InputStream stream = getPortletContext().getResourceAsStream(resourcePath);
        // A missing resource surfaces as a FileNotFoundException that names the full path, not as
        // a null stream.
        if (stream == null) {
            throw new FileNotFoundException("resource does not exist: " + resourcePath);
        }
        return stream;
    }

    private Locale getValidLocale(PmPortletRequest request) {
        return getHostContext(request).getValidLocale(Collections.list(request.getLocales()));
    }

    private HostContext getHostContext(PortletRequest request) {
        return ((PmPortletRequest) request).getPortalUrl().getHostContext();
    }

}
