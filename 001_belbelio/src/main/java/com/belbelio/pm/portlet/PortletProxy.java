package com.belbelio.pm.portlet;

import com.belbelio.pm.Factory;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.portlet.config.PortletCapability;
import com.belbelio.pm.portlet.config.PortletDefinition;
import com.belbelio.pm.portlet.request.ActionRequest;
import com.belbelio.pm.portlet.request.ActionResponse;
import com.belbelio.pm.portlet.request.RenderRequest;
import com.belbelio.pm.portlet.request.RenderResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletURL;
import javax.portlet.UnavailableException;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Wraps the portlet created from a portlet definition, together with its configured
 * portlet modes and supported locales.
 */
public class PortletProxy {

    private static final String TEMPLATE_PORTLET_BOX = "com/belbelio/pm/portletBox.vm";

    private static Logger _log = Logger.getLogger(PortletProxy.class);

    private PortletContext _portletContext;
    private PortletDefinition _portletDefinition;
    private PortletConfig _portletConfig;
    private Set _portletModes;
    private Set _validLocales;
    private Portlet _portlet;
    private PortletException _exception;


    /**
     * Creates and initializes the portlet described by the definition.
     * A failure is kept and rethrown on request handling.
     */
    public PortletProxy(PortletContext context, PortletDefinition definition) {
        // A PortletException from config, mode lookup or class creation is stored rather than
        // thrown, so construction always completes. Fields after the failing step remain null, and
        // requests rethrow the stored failure.
        try {
            _portletContext = context;
            _portletDefinition = definition;
            _portletConfig = new PortletConfig(context, definition);
            _portletModes = getConfiguredModes();
            _validLocales = getConfiguredLocales();
            _portlet = createPortlet(definition.getPortletClassName());
            if (_portlet != null) {
                initPortlet();
                _log.info("initialized portlet: " + definition.getName());
            }
        } catch (PortletException e) {
            _exception = e;
        }
    }

    /**
     * Init failures, checked or runtime, drop the portlet and are stored as PortletException for
     * later requests to rethrow.
     */
    private void initPortlet() {
        try {
            _portlet.init(_portletConfig);
        } catch (PortletException e) {
            _portlet = null;
            _exception = e;
        } catch (RuntimeException e) {
            _portlet = null;
            _exception = new PortletException(e);
        }
    }

    public PortletContext getPortletContext() {
        return _portletContext;
    }

    public PortletDefinition getPortletDefinition() {
        return _portletDefinition;
    }

    public PortletConfig getPortletConfig() {
        return _portletConfig;
    }

    public boolean isConfigured(PortletMode mode) {
        return _portletModes.contains(mode);
    }

    public Set getValidLocales() {
        return _validLocales;
    }


    ///////////////
    // request handling
    //////////////

    public void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        _log.debug("processing action. portlet: " + _portletDefinition.getName());
        // A failure stored by construction, init or an earlier UnavailableException is rethrown on
        // every request. _exception is never cleared, so the portlet is not retried.
        if (_exception != null) {
            throw _exception;
        }
        try {
            _portlet.processAction(request, response);
        } catch (UnavailableException e) {
            destroy();
            _exception = e;
            throw e;
        }
    }

    public void render(RenderRequest request, RenderResponse response, RenderMode renderMode)
            throws PortletException, IOException, PortletContainerException {
        _log.debug("rendering portlet: " + _portletDefinition.getName()
                + " in render mode: " + renderMode);
        if (_exception != null) {
            throw _exception;
        }
        try {
            renderPortlet(request, response, renderMode);
        } catch (UnavailableException e) {
            // Same handling as in processAction: destroy, store, rethrow.
            destroy();
            _exception = e;
            throw e;
        }
    }

    public void destroy() {
        // After the first call the reference is null, so repeated calls do nothing.
        if (_portlet != null) {
            _portlet.destroy();
            _portlet = null;
        }
    }


    //////////////////
    // config helpers
    ////////////////

    private Set getConfiguredModes() throws PortletModeException {
        // Modes come only from the text/html capability. VIEW is always added, so the set is never
        // empty. An unknown mode name can make the lookup throw PortletModeException, which the
        // constructor stores.
        Set result = new HashSet();
        Set modeNames = getConfiguredModeNames();
        if (modeNames != null) {
            for (Iterator i = modeNames.iterator(); i.hasNext(); ) {
                String name = (String)i.next();
                result.add(PortalContext.getInstance().getPortletMode(name));
            }
        }
        result.add(PortletMode.VIEW);
        return result;
    }

    private Set getConfiguredModeNames() {
        Set capabilities = _portletDefinition.getPortletCapabilities();
        if (capabilities != null) {
            for (Iterator i = capabilities.iterator(); i.hasNext(); ) {
                PortletCapability c = (PortletCapability)i.next();
                // Only the first text/html capability counts. Without one, null is returned.
                if ("text/html".equals(c.getMimeType())) {
                    return c.getPortletModes();
                }
            }
        }
        return null;
    }

    private Set getConfiguredLocales() {
        // LinkedHashSet keeps declaration order, which makes the first declared locale the
        // fallback in PortletInstance.getValidLocale. Each string is used whole as the language
        // code.
        Set result = new LinkedHashSet();
        Set locales = _portletDefinition.getSupportedLocales();
        if (locales != null) {
            for (Iterator i = locales.iterator(); i.hasNext(); ) {
                String s = (String)i.next();
                result.add(new Locale(s));
            }
        }
        return result;
    }


    //////////////////
    // rendering
    ///////////////

    private void renderPortlet(RenderRequest req, RenderResponse res, RenderMode mode)
            throws PortletException, IOException, PortletContainerException {

        // The portlet writes into a buffer. That content is then written out either as is or
        // inside the box template.
        _portlet.render(req, res);

        String portletBody = res.getBufferedContent();
        PrintWriter out = res.getWriterInternal();
        if (mode == RenderMode.PLAIN) {
            out.print(portletBody);
        } else if (mode == RenderMode.BOX) {
            VelocityContext context = RequestUtil.createVelocityContext(req, res);
            context.put("portletName", getPortletName());
            context.put("portletTitle", getPortletTitle(res));
            context.put("portletBody", portletBody);
            context.put("buttons", getButtons(req, res));
            renderPortletBox(context, out);
        } else {
            // PortletInstance.render handles DEBUG itself, so calls from there arrive here only
            // with PLAIN or BOX.
            throw new IllegalStateException("illegal render mode: " + mode);
        }
        out.flush();
    }

    private void renderPortletBox(VelocityContext context, PrintWriter out)
            throws PortletContainerException {
        try {
            Template template =
                getTemplateEngine().getInternalTemplate(TEMPLATE_PORTLET_BOX);
            template.merge(context, out);
            out.flush();
        } catch (Exception e) {
            throw new PortletContainerException(e);
        }
    }


    private String getPortletTitle(RenderResponse response) {
        String title = response.getTitle();
        // Without a title set by the portlet, the definition's portlet name is shown.
        return title != null ? title : getPortletName();
    }

    private String getPortletName() {
        return _portletDefinition.getName();
    }

    private List getButtons(RenderRequest request, RenderResponse response)
            throws PortletModeException {
        List buttons = new ArrayList();
        // One button for each configured mode except the current one. The order follows HashSet
        // iteration and is unspecified.
        for (Iterator i = _portletModes.iterator(); i.hasNext();) {
            PortletMode mode = (PortletMode)i.next();
            if (request.getPortletMode() != mode) {
                buttons.add(getButton(request, response, mode));
            }
        }
        return buttons;
    }

    private Button getButton(RenderRequest request, RenderResponse response, PortletMode mode)
            throws PortletModeException {
        PortletURL url = response.createRenderURL();
        // Copies the current render params, so switching modes keeps them. The image name is the
        // mode plus ".gif", for example "edit.gif" for EDIT.
        url.setParameters(request.getParameterMap());
        url.setPortletMode(mode);
        return new Button(url.toString(), mode + ".gif");
    }


    /**
     * Data for one mode-switch button in the box template: its render URL and an image name. The
     * constructor takes the URL first.
     */
    public static class Button {

        private String _name;
        private String _url;

        public Button(String url, String name) {
            _url = url;
            _name = name;
        }

        public String getUrl() {
            return _url;
        }

        public String getName() {
            return _name;
        }

    }


    private TemplateEngine getTemplateEngine() {
        return Factory.getTemplateEngine(_portletContext);
    }


    /////////////
    // helpers
    ////////////

    private static Portlet createPortlet(String className) throws PortletException {
        try {
            // The class needs a public no-argument constructor. It is loaded through the class
            // loader that defined PortletProxy.
            return (Portlet)Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            throw new PortletException("portlet class not found: " + className, e);
        } catch (ClassCastException e) {
            throw new PortletException("not a portlet class: " + className, e);
        } catch (Exception e) {
            throw new PortletException(
                    "cannot instantiate portlet class: " + className, e);
        }
    }

}
