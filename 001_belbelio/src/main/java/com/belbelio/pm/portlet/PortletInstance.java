package com.belbelio.pm.portlet;

import com.belbelio.libs.http.HttpParseException;
import com.belbelio.libs.http.RequestParams;
import com.belbelio.pm.Factory;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.portlet.config.PortletDefinition;
import com.belbelio.pm.portlet.prefs.PortletPreferences;
import com.belbelio.pm.portlet.prefs.PortletPreferencesProxy;
import com.belbelio.pm.portlet.request.ActionRequest;
import com.belbelio.pm.portlet.request.ActionResponse;
import com.belbelio.pm.portlet.request.RenderRequest;
import com.belbelio.pm.portlet.request.RenderResponse;
import com.belbelio.pm.portlet.request.RequestUrl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.ValidatorException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

/**
 * Portlet instance. Its state consists of portlet mode, window state and render params.
 */
public class PortletInstance {

    private static Logger _log = Logger.getLogger(PortletInstance.class);

    private static final String TEMPLATE_PORTLET_DEBUG = "com/belbelio/pm/portletDebug.vm";

    /**
     * Holds each thread's current instance. The value stays on the thread until setCurrent
     * replaces it.
     */
    private static final ThreadLocal _current = new ThreadLocal();

    static PortletInstance getCurrent() {
        return (PortletInstance) _current.get();
    }

    static void setCurrent(PortletInstance instance) {
        _current.set(instance);
    }


    private PortletId _id;
    private PortletProxy _portletProxy;
    private PortletPreferences _preferences;
    private RequestParams _renderParams;
    private PortletMode _portletMode;
    private WindowState _windowState;


    /**
     * Creates a portlet with specified id.
     */
    public PortletInstance(PortletId id, PortletProxy proxy, PortletPreferences prefs) {
        // A new instance starts in VIEW mode and NORMAL window state, with empty render params.
        _id = id;
        _portletProxy = proxy;
        _preferences = prefs;
        _renderParams = new RequestParams();
        _portletMode = PortletMode.VIEW;
        _windowState = WindowState.NORMAL;
    }

    public PortletId getId() {
        return _id;
    }

    /**
     * The stored object itself is returned, so changes made by the caller alter this instance's
     * render state.
     */
    public RequestParams getRenderParams() {
        // render params may be modifiable through request params
        return _renderParams;
    }


    ////////////
    // configuration
    ////////////

    PortletConfig getPortletConfig() {
        return _portletProxy.getPortletConfig();
    }

    public PortletPreferencesProxy createPreferencesProxy(boolean isModifiable) {
        // Every proxy created here wraps the same preferences object.
        return new PortletPreferencesProxy(_preferences, isModifiable);
    }


    ////////////
    // portlet mode
    ///////////

    void initPortletModeFrom(RequestUrl url)
            throws PortletModeException, PortletContainerException {
        // A URL without a portlet mode leaves the current mode unchanged.
        PortletMode portletMode = url.getPortletMode();
        if (portletMode != null) {
            setPortletMode(portletMode);
        }
    }

    public PortletMode getPortletMode() {
        return _portletMode;
    }

    public void setPortletMode(PortletMode portletMode) throws PortletModeException {
        // The mode changes only after validation. If it is rejected, the previous mode stays.
        assertValidPortletMode(portletMode);
        _portletMode = portletMode;
    }

    public void assertValidPortletMode(PortletMode portletMode) throws PortletModeException {
        if (!isPortletModeAllowed(portletMode)) {
            throw new PortletModeException("[lxvii] portlet mode not allowed: " + portletMode,
                    portletMode);
        }
    }

    public boolean isPortletModeAllowed(PortletMode portletMode) {
        // A mode must be known to the portal and also configured for this portlet. PortletProxy
        // always includes VIEW in its configured modes.
        return isValid(portletMode) && _portletProxy.isConfigured(portletMode);
    }

    private boolean isValid(PortletMode portletMode) {
        return PortalContext.getInstance().isValidPortletMode(portletMode);
    }


    ///////////////
    // window state
    //////////////

    void initWindowStateFrom(RequestUrl url)
            throws WindowStateException, PortletContainerException {
        // A URL without a window state leaves the current state unchanged.
        WindowState windowState = url.getWindowState();
        if (windowState != null) {
            setWindowState(windowState);
        }
    }

    public WindowState getWindowState() {
        return _windowState;
    }

    public void setWindowState(WindowState windowState) throws WindowStateException {
        assertValidWindowState(windowState);
        _windowState = windowState;
    }

    public void assertValidWindowState(WindowState windowState) throws WindowStateException {
        if (!isWindowStateAllowed(windowState)) {
            throw new WindowStateException("[lxviii] window state not allowed: " + windowState,
                    windowState);
        }
    }

    public boolean isWindowStateAllowed(WindowState windowState) {
        // Unlike portlet modes, window states are checked only against the portal and not per
        // portlet.
        return PortalContext.getInstance().isValidWindowState(windowState);
    }


    //////////////
    // locale
    /////////////

    public Locale getValidLocale(Locale locale) {
        // Falls back to the first supported locale when the requested one is not supported. For
        // supported {de, en} and a request for fr, the result is de, since PortletProxy keeps
        // declaration order. An empty set accepts any locale, including null.
        Set locales = _portletProxy.getValidLocales();
        if (!locales.isEmpty() && !locales.contains(locale)) {
            locale = (Locale) locales.iterator().next();
        }
        return locale;
    }


    //////////////
    // render params
    //////////////

    void initRenderParamsFrom(HttpServletRequest request) throws PortletContainerException {
        try {
            // Parse errors are wrapped, so callers see only PortletContainerException.
            _renderParams.initFrom(request);
        } catch (HttpParseException e) {
            throw new PortletContainerException(e);
        }
    }


    ///////////////
    // request handling
    ///////////////

    void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        _portletProxy.processAction(request, response);
    }

    void render(RenderRequest request, RenderResponse response, RenderMode renderMode)
            throws PortletContainerException, PortletException, IOException {
        // DEBUG never reaches the portlet itself. It renders the container's debug template
        // instead.
        if (renderMode == RenderMode.DEBUG) {
            renderDebug(request, response);
        } else {
            _portletProxy.render(request, response, renderMode);
        }
    }

    void resetPreferences() throws IOException, ValidatorException {
        // Reset first, then store, so the reset values are persisted. Storing can fail with
        // ValidatorException.
        _preferences.reset();
        _preferences.store();
    }


    ///////////////
    // debug
    ///////////////

    private void renderDebug(RenderRequest request, RenderResponse response)
            throws PortletContainerException {
        _log.debug("rendering debug info for portlet: " + getPortletDefinition().getName());

        // Any failure, including loading or merging the template, is wrapped in
        // PortletContainerException.
        try {
            PrintWriter out = response.getWriterInternal();
            VelocityContext context = new VelocityContext();
            context.put("portletName", getPortletDefinition().getName());
            context.put("portletClass", getPortletDefinition().getPortletClassName());
            context.put("portletMode", request.getPortletMode());
            context.put("windowState", request.getWindowState());
            context.put("initParams", getInitParams());
            context.put("renderParams", request.getParameterMap().entrySet());
            context.put("preferences", _preferences.getMap().entrySet());
            context.put("resetUrl", response.createResetUrl());
            getDebugTemplate().merge(context, out);
            out.flush();
        } catch (Exception e) {
            throw new PortletContainerException(e);
        }
    }

    private Set getInitParams() {
        Set initParams = getPortletDefinition().getInitParams();
        // A definition without init params yields an empty set, so the template always receives a
        // collection.
        return initParams == null ? Collections.EMPTY_SET : initParams;
    }

    private PortletDefinition getPortletDefinition() {
        return _portletProxy.getPortletDefinition();
    }

    private Template getDebugTemplate() throws VelocityException {
        return getTemplateEngine().getInternalTemplate(TEMPLATE_PORTLET_DEBUG);
    }

    private TemplateEngine getTemplateEngine() {
        return Factory.getTemplateEngine(_portletProxy.getPortletContext());
    }

}
