package com.belbelio.pm.portlet;

import com.belbelio.libs.http.HttpParseException;
import com.belbelio.libs.http.RequestParams;
import com.belbelio.libs.util.StringMapping;
import com.belbelio.pm.portlet.prefs.Prefs;
import com.belbelio.pm.portlet.request.RequestUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Portlet instance. Its state consists of portlet mode, window state and render params. The
 * subclasses connect it to a local portlet or a remote (WSRP) one.
 */
public abstract class PortletInstance {

    protected final Log _log = LogFactory.getLog(getClass());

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
    private PmPortletContext _portletContext;
    private MarkupCache _markupCache;
    private RequestParams _renderParams;
    private PortletMode _portletMode;
    private WindowState _windowState;
    private String _sessionId;
    private Exception _lastException;


    /**
     * Creates a portlet with specified id. The markup cache may be null; the first markup
     * rendered then becomes the cache.
     */
    protected PortletInstance(PortletId id, PmPortletContext context, MarkupCache cache) {
        // A new instance starts in VIEW mode and NORMAL window state, with empty render params.
        _id = id;
        _portletContext = context;
        _markupCache = cache;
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


    public PmPortalContext getPortalContext() {
        return _portletContext.getPortalContext();
    }

    protected MarkupCache getMarkupCache() {
        return _markupCache;
    }

    void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }

    /**
     * Records the outcome of the last request: the exception, or null when it succeeded.
     */
    void setException(Exception exception, PmPortletRequest request) {
        _lastException = exception;
    }

    public Exception getLastException() {
        return _lastException;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + _id + ", session=" + _sessionId + "]";
    }


    ////////////
    // configuration
    ////////////

    /**
     * Without preferences of their own, instances get empty preferences that store nothing.
     */
    public javax.portlet.PortletPreferences createPreferences(boolean isModifiable) {
        return new Prefs(new StringMapping(), new StringMapping(), Collections.<String>emptySet());
    }


    ////////////
    // portlet mode
    ///////////

    void initPortletModeFrom(RequestUrl url)
            throws PortletModeException, PortletContainerException {
        // A URL without a portlet mode leaves the current mode unchanged.
        String portletMode = url.getPortletMode();
        if (portletMode != null) {
            setPortletMode(getPortalContext().getPortletMode(portletMode));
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
        // A mode must be known to the portal. Subclasses add the check that the portlet itself
        // supports it.
        return getPortalContext().isValidPortletMode(portletMode);
    }


    ///////////////
    // window state
    //////////////

    void initWindowStateFrom(RequestUrl url)
            throws WindowStateException, PortletContainerException {
        // A URL without a window state leaves the current state unchanged.
        String windowState = url.getWindowState();
        if (windowState != null) {
            setWindowState(getPortalContext().getWindowState(windowState));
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
        // Window states are checked here only against the portal; subclasses may restrict them.
        return getPortalContext().isValidWindowState(windowState);
    }


    //////////////
    // locale
    /////////////

    public Locale getValidLocale(Locale locale) {
        // Falls back to the first supported locale when the requested one is not supported. For
        // supported {de, en} and a request for fr, the result is de, since PortletProxy keeps
        // declaration order. An empty set accepts any locale, including null.
        Set<Locale> locales = getValidLocales();
        if (!locales.isEmpty() && !locales.contains(locale)) {
            locale = locales.iterator().next();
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
        // Markup cached for the previous render params is not shown for the new ones.
        if (_markupCache != null) {
            _markupCache.set(null);
        }
    }


    ///////////////
    // request handling
    ///////////////

    /**
     * Renders from the markup cache while it is valid for the request; otherwise the markup is
     * rendered anew. A null markup cache from renderMarkup means the markup is already written.
     */
    void render(PmRenderRequest request, PmRenderResponse response)
            throws PortletException, IOException {
        MarkupCache cache = _markupCache;
        if (cache == null || !cache.isValid(request)) {
            MarkupCache markup = renderMarkup(request, response);
            if (markup == null) {
                return;
            }
            // The first cache is kept, later markup is copied into it, so references to the
            // cache stay valid.
            if (cache == null) {
                _markupCache = cache = markup;
            } else {
                cache.set(markup);
            }
        }
        prepareMarkup(cache, request, response);
        response.setTitle(cache.getPreferredTitle());
        // A portlet that wrote nothing has set no content type, and there is nothing to write.
        if (cache.getMimeType() != null) {
            response.setContentType(cache.getMimeType());
            response.getWriter().write(cache.getMarkup());
        }
    }

    /**
     * Called before the markup of the cache is written; does nothing by default.
     */
    protected void prepareMarkup(MarkupCache cache, PmRenderRequest request,
            PmRenderResponse response) {
    }

    /**
     * Back to VIEW mode, NORMAL window state and empty render params; drops the cached markup and
     * the last exception.
     */
    protected void reset() throws IOException, PortletException {
        _portletMode = PortletMode.VIEW;
        _windowState = WindowState.NORMAL;
        _renderParams = new RequestParams();
        if (_markupCache != null) {
            _markupCache.set(null);
        }
        _lastException = null;
    }

    protected abstract Set<Locale> getValidLocales();

    protected abstract void processAction(PmActionRequest request, PmActionResponse response)
            throws PortletException, IOException;

    /**
     * Returns the rendered markup, or null when it was written to the response directly.
     */
    protected abstract MarkupCache renderMarkup(PmRenderRequest request, PmRenderResponse response)
            throws PortletException, IOException;

    public abstract boolean supportsMimeType(String mimeType);

    public abstract boolean supportsInstance();

    public abstract boolean supportsNestedContent();

    protected abstract String getPortletName(Locale locale);

    /**
     * The default bundle holds only the portlet name as title.
     */
    protected ResourceBundle getResourceBundle(Locale locale) throws IOException {
        return new PortletResourceBundle(getPortletName(locale));
    }


    ///////////////
    // debug and box
    ///////////////

    protected void fillDebugContext(PmRenderRequest request, PmRenderResponse response,
            VelocityContext context) {
        _log.debug("rendering debug info for portlet: " + getId());
        context.put("portletName", getPortletName(request.getLocale()));
        context.put("portletMode", request.getPortletMode());
        context.put("windowState", request.getWindowState());
        context.put("renderParams", request.getParameterMap().entrySet());
        context.put("resetUrl", response.createResetURL());
    }

    protected void fillBoxContext(PmRenderRequest request, PmRenderResponse response,
            VelocityContext context) throws PortletModeException {
        context.put("portletName", getPortletName(request.getLocale()));
        context.put("portletTitle", getPortletTitle(request, response));
        context.put("buttons", getButtons(request, response));
    }

    private String getPortletTitle(PmRenderRequest request, PmRenderResponse response) {
        String title = response.getTitle();
        // Without a title set by the portlet, the portlet name is shown.
        return title != null ? title : getPortletName(request.getLocale());
    }

    private List<PortletProxy.Button> getButtons(PmRenderRequest request, PmRenderResponse response)
            throws PortletModeException {
        List<PortletProxy.Button> buttons = new ArrayList<PortletProxy.Button>();
        // One button for each allowed mode except the current one, in the order the portal
        // context lists them.
        for (Enumeration<PortletMode> e = getPortalContext().getSupportedPortletModes(); e.hasMoreElements();) {
            PortletMode mode = e.nextElement();
            if (!mode.equals(request.getPortletMode()) && isPortletModeAllowed(mode)) {
                buttons.add(getButton(request, response, mode));
            }
        }
        return buttons;
    }

    private PortletProxy.Button getButton(PmRenderRequest request, PmRenderResponse response,
            PortletMode mode) throws PortletModeException {
        PortletURL url = response.createRenderURL();
        // Copies the current render params, so switching modes keeps them. The image name is the
        // mode plus ".gif", for example "edit.gif" for EDIT.
        url.setParameters(request.getParameterMap());
        url.setPortletMode(mode);
        return new PortletProxy.Button(url.toString(), mode + ".gif");
    }

}
