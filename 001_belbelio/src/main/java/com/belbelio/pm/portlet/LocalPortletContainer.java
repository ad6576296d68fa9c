/*
 * Runs portlets locally inside a servlet web application and serves their render, action,
 * render-URL and reset requests. When Spring refreshes this bean's own application context, it
 * reads /WEB-INF/portlet.xml through a Castor mapping, builds the portal context and one
 * PortletProxy per portlet definition. When that context closes, it destroys the proxies and falls
 * back to an empty portal context. Each request method gets or creates a PortletInstance from a
 * PortletSession tied to the HTTP session, binds it as the thread's current instance and unbinds
 * it in a finally block. Instances live in one Ehcache per session, bounded by count and idle
 * time, and their preferences are keyed by portlet id plus the request's login.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.collection.ListUtils;
import com.belbelio.libs.collection.MapUtils;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.Factory;
import com.belbelio.pm.PreferencesStorage;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.config.Named;
import com.belbelio.pm.portlet.config.PortletApp;
import com.belbelio.pm.portlet.config.PortletDefinition;
import com.belbelio.pm.portlet.config.PreferencesDefinition;
import com.belbelio.pm.portlet.prefs.PortletPreferences;
import com.belbelio.pm.portlet.prefs.PreferencesId;
import com.belbelio.pm.portlet.request.ActionRequest;
import com.belbelio.pm.portlet.request.ActionResponse;
import com.belbelio.pm.portlet.request.RenderRequest;
import com.belbelio.pm.portlet.request.RenderResponse;
import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.user.AttributeMapper;
import com.belbelio.pm.user.User;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.UnavailableException;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Unmarshaller;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.ServletContextAware;
import org.xml.sax.InputSource;

/**
 * Beispiel: bean: localPortletContainer:
 * 
 * <pre>
 * &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
 * &lt;beans xmlns=&quot;http://www.springframework.org/schema/beans&quot; 
 *         xmlns:xsi=&quot;http://www.w3.org/2001/XMLSchema-instance&quot; 
 *         xsi:schemaLocation=&quot;
 *                 http://www.springframework.org/schema/beans 
 *                 http://www.springframework.org/schema/beans/spring-beans.xsd 
 *               &quot;&gt; 
 *     &lt;bean id=&quot;gibtsdochgarnicht&quot; class=&quot;com.belbelio.pm.portlet.LocalPortletContainer&quot; lazy-init=&quot;true&quot;&gt;
 *       &lt;property name=&quot;cacheManager&quot; ref=&quot;cacheManager&quot;/&gt;
 *       &lt;property name=&quot;preferencesStorage&quot;&gt;
 *          &lt;ref bean=&quot;draftPreferenceStorage&quot;/&gt; 
 *       &lt;/property&gt;
 *       &lt;property name=&quot;supportedContentTypes&quot;&gt;
 *           &lt;set&gt;
 *               &lt;value&gt;text/html&lt;/value&gt;
 *           &lt;/set&gt;
 *       &lt;/property&gt;
 *     &lt;/bean&gt;
 * &lt;/beans&gt;
 * </pre>
 */
public class LocalPortletContainer extends AbstractBean implements PortletContainer, ServletContextAware,
        InitializingBean, ApplicationListener {

    /**
     * Fallback used by afterPropertiesSet when no userAttributeMapper is configured: it offers no
     * attribute names and answers null for every attribute.
     */
    private static final AttributeMapper DEFAULT_ATTRIBUTE_MAPPER = new AttributeMapper() {
        public String getAttribute(User user, String attribute) {
            return null;
        }

        public Set<String> getAttributeNames() {
            return Collections.emptySet();
        }
    };

    /** Default: "/WEB-INF/templates" */
    public static final String DEFAULT_INTERNAL_RESOURCE_DIR = "/WEB-INF/templates";

    /**
     * Classpath resource read in getUnmarshaller to tell Castor how portlet.xml maps onto
     * PortletApp; if it cannot be found, getUnmarshaller throws IllegalStateException.
     */
    private static final String MAPPING_FILE = "/com/belbelio/pm/portlet/castor-mapping.xml";

    /**
     * renderTemplate appends these names to _internalResourceDir, so their leading slash relies on
     * afterPropertiesSet having stripped a trailing slash from the directory.
     */
    private static final String TEMPLATE_PORTLET_BOX = "/com/belbelio/pm/portletBox.vm";
    private static final String TEMPLATE_PORTLET_DEBUG = "/com/belbelio/pm/portletDebug.vm";

    /**
     * Becomes the maximum entry count of each per-session instance cache; beyond it the least
     * recently used instance is evicted.
     */
    public static final int DEFAULT_MAX_PORTLETS_PER_SESSION = 30;
    /**
     * Becomes the cache's time-to-idle, so an instance not accessed for this many seconds expires
     * from its session cache.
     */
    public static final int DEFAULT_MAX_IDLE_SECONDS_OF_PORTLET = 600;

    protected final Log _log = LogFactory.getLog(getClass());

    /**
     * Portlet name to proxy, filled on context refresh and cleared on close; a definition whose
     * name is already present replaces the earlier proxy.
     */
    private final Map<String, PortletProxy> _proxiesByName = new HashMap<String, PortletProxy>();

    private PreferencesStorage _preferencesStorage;
    private CacheManager _cacheManager;

    private int _maxPortletsPerSession = DEFAULT_MAX_PORTLETS_PER_SESSION;
    private long _maxIdleSecondsOfPortlets = DEFAULT_MAX_IDLE_SECONDS_OF_PORTLET;

    private ServletContext _servletContext;

    private DocumentSource _documentSource;

    private AttributeMapper _userAttributeMapper;

    private String _internalResourceDir = DEFAULT_INTERNAL_RESOURCE_DIR;
    
    /**
     * Null until setPortalContext first runs, which happens on the refresh or close event of this
     * bean's own context; toString and every request path read it.
     */
    private PmPortletContext _portletContext;

    /**
     * Set when reading the configuration fails on refresh, so the failure can be queried through
     * getInitException while the context keeps starting; reset to null on close.
     */
    private Exception _initException;

    /**
     * Passed into each PortalContext built on refresh or close, so a change through the setter
     * only affects contexts built afterwards.
     */
    private Set<String> _supportedContentTypes = Collections.singleton("text/html");

    /** Default: 30 */
    public void setMaxPortletsPerSession(final int max) {
        _maxPortletsPerSession = max;
    }

    /** Default: 600 */
    public void setMaxIdleSecondsOfPortlets(final long seconds) {
        _maxIdleSecondsOfPortlets = seconds;
    }

    /** set of strings, Default: "text/html" */
    public void setSupportedContentTypes(final Set<String> contentTypes) {
        _supportedContentTypes = contentTypes;
    }

    public void setServletContext(final ServletContext servletContext) {
        _servletContext = servletContext;
    }

    protected ServletContext getServletContext() {
        return _servletContext;
    }
    
    public PmPortletContext getPortletContext() {
        return _portletContext;
    }

    public PreferencesStorage getPreferencesStorage() {
        return _preferencesStorage;
    }

    public void setPreferencesStorage(final PreferencesStorage storage) {
        _preferencesStorage = storage;
    }

    public void setCacheManager(final CacheManager manager) {
        _cacheManager = manager;
    }

    /** Optional */
    public void setDocumentSource(final DocumentSource source) {
        _documentSource = source;
    }

    /** Optional */
    public void setUserAttributeMapper(final AttributeMapper mapper) {
        _userAttributeMapper = mapper;
    }

    /** Default: "/WEB-INF/templates" */
    public void setInternalResourceDir(final String dir) {
        _internalResourceDir = dir;
    }

    /**
     * Spring init callback: fails with IllegalStateException when cacheManager or
     * preferencesStorage is missing and substitutes the empty default mapper for a missing
     * userAttributeMapper.
     */
    public void afterPropertiesSet() {
        if (_cacheManager == null) {
            throw new IllegalStateException("Property cacheManager not set");
        }
        if (_preferencesStorage == null) {
            throw new IllegalStateException("Property preferenceStorage not set");
        }
        if (_userAttributeMapper == null) {
            _log.info("User info disabled due to property userAttributeMapper not set");
            _userAttributeMapper = DEFAULT_ATTRIBUTE_MAPPER;
        }

        // Removes exactly one trailing slash: "/WEB-INF/templates/" becomes "/WEB-INF/templates",
        // while "/x//" would become "/x/".
        if (_internalResourceDir.endsWith("/")) {
            _internalResourceDir =
                    _internalResourceDir.substring(0, _internalResourceDir.length() - 1);
        }
    }

    public Exception getInitException() {
        return _initException;
    }

    public List<String> getPortletNames() {
        // A fresh sorted copy, so callers may change the list without touching the proxy map.
        final List<String> names = new ArrayList<String>(_proxiesByName.keySet());
        Collections.sort(names);
        return names;
    }

    public String toString() {
        return Util.getClassName(getClass()) + "[" + _portletContext.getPortletContextName() + "]";
    }

    /**
     * DEBUG mode merges the debug template without calling the portlet. Every other mode renders
     * unless the window is minimized, records the outcome on the instance, then either wraps the
     * body in the box template (BOX) or writes it straight to the response.
     */
    public void renderPortlet(
            final HttpServletRequest req, final HttpServletResponse res,
            final PortletId pid, final RenderMode renderMode, final String nestedContent,
            final String language)
    throws IOException, PortletException {
        _log.debug("Render " + pid + ", render=" + renderMode.asString());
        final HostContext hc = RequestUtil.getPortalUrl(req).getHostContext();
        try {
            final PortletInstance inst = getInstance(req, pid, true);
            // Bound before the request and response objects are built and cleared in finally, so
            // code running during rendering can reach the instance on this thread.
            PortletInstance.setCurrent(inst);
            final RenderRequest request = new RenderRequest(hc, req, inst, _portletContext.getPortalContext(),
                    nestedContent, language);
            final RenderResponse response = new RenderResponse(hc, req, res, inst);
            if (renderMode == RenderMode.DEBUG) {
                final VelocityContext ctx = new VelocityContext();
                inst.fillDebugContext(request, response, ctx);
                renderTemplate(request, response, ctx, TEMPLATE_PORTLET_DEBUG);
            }
            else {
                if (_log.isDebugEnabled()) {
                    _log.debug(
                            "Render " + getId()
                            + ", portletMode=" + CustomPortletMode.toString(request.getPortletMode())
                            + ", windowState=" + CustomWindowState.toString(request.getWindowState())
                            + ", parameters=" + MapUtils.toString(request.getParameterMap()));
                }
                String content;
                Exception exc;
                // A minimized portlet is not rendered: its body is the empty string and no
                // exception is recorded, so box mode still emits the frame.
                if (request.getWindowState() != WindowState.MINIMIZED) {
                    try {
                        inst.render(request, response);
                        content = response.getBufferedContent();
                        exc = null;
                    }
                    catch (final Exception e) {
                        exc = e;
                        content = null;
                    }
                }
                else {
                    exc = null;
                    content = "";
                }
                // Called on success too, with null, so the instance always receives the result of
                // this render.
                inst.setException(exc, request);
                if (renderMode == RenderMode.BOX) {
                    final VelocityContext ctx = RequestUtil.createVelocityContext(request);
                    inst.fillBoxContext(request, response, ctx);
                    ctx.put("portletBody", content);
                    renderTemplate(request, response, ctx, TEMPLATE_PORTLET_BOX);
                }
                else {
                    // Outside box mode nothing is written after a failed render, since content is
                    // null then.
                    if (content != null) {
                        final PrintWriter writer = getPrintWriter(res);
                        writer.print(content);
                        writer.flush();
                    }
                }
                if (exc != null) {
                    // Without an include context path the failure is only logged and the method
                    // returns normally; otherwise handlePortletException writes a message and
                    // rethrows.
                    if (RequestUtil.getIncludeContextPath(req) == null) {
                        _log.error("Cannot render portlet " + pid, exc);
                    }
                    else {
                        handlePortletException(inst, exc, req, res);
                    }
                }
            }
        }
        finally {
            PortletInstance.setCurrent(null);
        }
    }

    private void renderTemplate(
            final RenderRequest req, final RenderResponse res, final VelocityContext ctx,
            final String name)
    throws IOException, PortletException {
        // The content type is set before the writer is taken from the underlying servlet response,
        // so the encoding used by getPrintWriter matches it.
        res.setContentType(req.getResponseContentType());
        final PrintWriter writer = getPrintWriter(res.getServletResponse());
        try {
            // With the default directory the box template resolves to
            // "/WEB-INF/templates/com/belbelio/pm/portletBox.vm". Any failure to load or merge the
            // template surfaces as a PortletException, and the writer is then not flushed.
            getTemplateEngine().getTemplate(_internalResourceDir + name).merge(ctx, writer);
        }
        catch (Exception e) {
            throw new PortletException(e);
        }
        writer.flush();
    }

    private PrintWriter getPrintWriter(
            final HttpServletResponse res)
    throws UnsupportedEncodingException, IOException {
        // Writes through the raw output stream using the response's character encoding instead of
        // calling getWriter.
        return Util.getPrintWriter(res.getOutputStream(), res.getCharacterEncoding());
    }

    private TemplateEngine getTemplateEngine() {
        // Looked up on every call from the current portlet context, so a context replaced on
        // refresh or close is picked up.
        return Factory.getTemplateEngine(_portletContext);
    }

    /**
     * Action phase: applies portlet mode and window state from the URL, calls processAction,
     * records success, then redirects to the URL the ActionResponse returns for this request URL.
     */
    public void processActionRequest(
            final HttpServletRequest req, final HttpServletResponse httpResponse,
            final RequestUrl requestUrl)
    throws IOException, PortletException {
        final PortletId pid = requestUrl.getPortletId();
        _log.debug("Process action " + pid);
        final HostContext hc = RequestUtil.getPortalUrl(req).getHostContext();
        try {
            final PortletInstance inst = getInstance(req, pid, true);
            PortletInstance.setCurrent(inst);
            String url;
            final ActionRequest request =
                    new ActionRequest(hc, req, inst, _portletContext.getPortalContext());
            final ActionResponse response = new ActionResponse(httpResponse, inst);
            try {
                // Mode and window state from the action URL are applied before processAction runs
                // and before they are logged.
                inst.initPortletModeFrom(requestUrl);
                inst.initWindowStateFrom(requestUrl);
                if (_log.isDebugEnabled()) {
                    _log.debug(
                            "portletMode="
                                    + CustomPortletMode.toString(request.getPortletMode())
                                    + ", windowState="
                                    + CustomWindowState.toString(request.getWindowState())
                                    + ", parameters="
                                    + MapUtils.toString(request.getParameterMap())
                                    + ", uploads="
                                    + ListUtils.list(request.getUploads()));
                }
                inst.processAction(request, response);
                inst.setException(null, request);
                url = response.getRedirectUrl(requestUrl);
                // Compares references, so the redirect is logged only when getRedirectUrl returned
                // a different object than the URL's own redirect target.
                if (requestUrl.getRedirectUrl() != url) {
                    _log.debug("Redirect to " + url);
                }
            }
            catch (final Exception e) {
                // The exception is recorded on the instance first; rethrowPortletException then
                // always throws, so no redirect is sent after a failure.
                inst.setException(e, request);
                rethrowPortletException(e);
                url = null;
            }
            // A portlet that already committed the response, for instance by writing output, gets
            // no redirect, as sendRedirect on a committed response throws IllegalStateException.
            if (!httpResponse.isCommitted()) {
                httpResponse.sendRedirect(url);
            }
        }
        finally {
            PortletInstance.setCurrent(null);
        }
    }

    /**
     * Render-URL phase: applies mode, window state and render parameters to the instance, then
     * redirects to the URL's redirect target without producing any portlet output.
     */
    public void processRenderRequest(
            final HttpServletRequest req, final HttpServletResponse res,
            final RequestUrl requestUrl)
    throws IOException, PortletException {
        final PortletId pid = requestUrl.getPortletId();
        _log.debug("Process render " + pid);
        try {
            final PortletInstance inst = getInstance(req, pid, true);
            PortletInstance.setCurrent(inst);
            try {
                inst.initPortletModeFrom(requestUrl);
                inst.initWindowStateFrom(requestUrl);
                inst.initRenderParamsFrom(req);
            }
            catch (final Exception e) {
                // No portlet request object exists in this phase, so the exception is recorded
                // with a null request.
                inst.setException(e, null);
                rethrowPortletException(e);
            }
            res.sendRedirect(requestUrl.getRedirectUrl());
        }
        finally {
            PortletInstance.setCurrent(null);
        }
    }

    /**
     * Reset: resets the instance and reapplies render parameters from the request, then resets the
     * whole portlet session and redirects.
     */
    public void processResetRequest(
            final HttpServletRequest req, final HttpServletResponse res, final RequestUrl requestUrl)
    throws IOException, PortletException {
        final PortletId pid = requestUrl.getPortletId();
        _log.debug("Process reset " + pid);
        try {
            final PortletInstance inst = getInstance(req, pid, true);
            PortletInstance.setCurrent(inst);
            try {
                inst.reset();
                inst.initRenderParamsFrom(req);
            }
            catch (final Exception e) {
                inst.setException(e, null);
                rethrowPortletException(e);
            }
            // Only reached when the instance reset succeeded, because a failure is rethrown above.
            getPortletSession(req, true).reset();
            res.sendRedirect(requestUrl.getRedirectUrl());
        }
        finally {
            PortletInstance.setCurrent(null);
        }
    }

    /**
     * Best-effort message: writes the bundle's "cannotRenderPortlet" text as HTML and ignores any
     * failure doing so, such as a missing key or getWriter throwing because the output stream was
     * already used.
     */
    private void handlePortletException(
            final PortletInstance inst, final Exception exc, final HttpServletRequest req, 
            final HttpServletResponse res)
    throws PortletException, IOException {
        try {
            res.setContentType("text/html");
            res.getWriter().write(
                    inst.getResourceBundle(req.getLocale()).getString("cannotRenderPortlet"));
        }
        catch (final Exception e) {
            // ignored, the original exception is rethrown below
        }
        rethrowPortletException(exc);
    }

    /**
     * Never returns normally: IOException and PortletException are thrown as they are,
     * RuntimeException passes through, and any other checked exception is wrapped, so a plain
     * Exception becomes a RuntimeException with it as cause.
     */
    private void rethrowPortletException(
            final Exception exc)
    throws IOException, PortletException {
        if (exc instanceof IOException) {
            throw (IOException)exc;
        }
        if (exc instanceof PortletException) {
            throw (PortletException)exc;
        }
        final RuntimeException rex;
        if (exc instanceof RuntimeException) {
            rex = (RuntimeException)exc;
        }
        else {
            rex = new RuntimeException(exc);
        }
        throw rex;
    }

    /**
     * With createIfNecessary false, a missing HTTP or portlet session makes getPortletSession
     * throw IllegalStateException and a missing instance throws UnavailableException; with true, a
     * miss is created and stored under a lock on the portlet session.
     */
    public final PortletInstance getInstance(
            final HttpServletRequest req, final PortletId pid, final boolean createIfNecessary)
    throws PortletException {
        final PortletSession psession = getPortletSession(req, createIfNecessary);
        PortletInstance inst = psession.getPortletInstance(pid);
        if (inst == null) {
            // We need to enter a critical section because other
            // threads could try to acquire the same portlet instance
            // from the portlet session associated with the same
            // HttpSession.
            if (!createIfNecessary) {
                throw new UnavailableException("Unknown portlet instance " + pid);
            }
            synchronized (psession) {
                // Another thread may have created it meanwhile.
                inst = psession.getPortletInstance(pid);
                if (inst == null) {
                    inst = createPortletInstance(req, pid);
                    psession.addPortletInstance(inst);
                }
            }
        }
        else {
            // Only instances found in the session are re-checked, since a freshly created one has
            // just loaded preferences for this request's login.
            adjustPortletPreferences(inst, req);
        }
        return inst;
    }

    /**
     * Reads the PortletSession stored under PmPortletSession.SESSION_KEY; a missing or invalid one
     * is rebuilt when force is true and otherwise causes IllegalStateException, as does a request
     * without an HTTP session when force is false.
     */
    private PortletSession getPortletSession(
            final HttpServletRequest req, final boolean force) {
        final HttpSession hsession = req.getSession(force);
        if (hsession == null) {
            throw new IllegalStateException("No HTTP session");
        }
        PortletSession ps = (PortletSession)hsession.getAttribute(PmPortletSession.SESSION_KEY);
        if (ps == null || !ps.isValid()) {
            if (!force) {
                _log.debug("No portlet session for HTTP session " + hsession.getId());
                throw new IllegalStateException(
                        "No Portlet session for HTTP session: " + hsession.getId());
            }
            // Creation locks the HttpSession object; the new portlet session gets the instance
            // cache named after this HTTP session id.
            synchronized (hsession) {
                ps = createPortletSession(hsession);
            }
        }
        return ps;
    }

    /**
     * Overridable hook; each portlet session is built with the Ehcache that holds its instances.
     */
    protected PortletSession createPortletSession(
            final HttpSession session) {
        return PortletSession.createInstance(_portletContext, session,
                createPortletInstanceCache(session.getId()));
    }

    /**
     * An existing cache with the same name is reused, so a rebuilt portlet session for the same
     * HTTP session id finds the instances already cached under it. Example: id "ab/cd" gives
     * "portletinstances-ab|cd".
     */
    private Ehcache createPortletInstanceCache(
            final String sessionId) {
        // slashes of the session id are replaced in the cache name
        final String name = "portletinstances-" + sessionId.replaceAll("/", "|");
        Ehcache ehcache = _cacheManager.getEhcache(name);
        if (ehcache == null) {
            // Memory-only LRU cache holding at most _maxPortletsPerSession entries, not eternal,
            // with no time-to-live and a time-to-idle of _maxIdleSecondsOfPortlets seconds, where
            // 0 means no idle expiry.
            ehcache =
                    new Cache(name, _maxPortletsPerSession,
                            MemoryStoreEvictionPolicy.LRU, false, null, false, 0L,
                            _maxIdleSecondsOfPortlets, false, 0L, null);
            _log.debug("Creating portlet instance cache: " + name);
            _cacheManager.addCache(ehcache);
        }
        return ehcache;
    }

    protected PortletInstance createPortletInstance(
            final HttpServletRequest req, final PortletId pid)
    throws UnavailableException {
        // The proxy is resolved first, so an unknown portlet name fails with UnavailableException
        // before any preferences are read.
        final PortletProxy proxy = getPortletProxy(pid.getPortletName());
        final PortletPreferences prefs = loadPreferences(req, pid);
        return new LocalPortletInstance(pid, proxy, prefs);
    }

    /**
     * Preferences belong to a PreferencesId of portlet id plus login. When the id on an existing
     * LocalPortletInstance differs from the one for this request's principal, for instance after
     * the user logs in during the session, the preferences are reloaded for the new login; other
     * instance types are left unchanged.
     */
    protected void adjustPortletPreferences(
            final PortletInstance inst, final HttpServletRequest req)
    throws UnavailableException {
        if (inst instanceof LocalPortletInstance) {
            final PreferencesId prefsId = ((LocalPortletInstance)inst).getPreferencesId();
            final PreferencesId requestPrefsId = getPreferencesId(inst.getId(), req);
            if (!prefsId.equals(requestPrefsId)) {
                final PortletPreferences prefs = loadPreferences(req, inst.getId());
                ((LocalPortletInstance)inst).setPreferences(prefs);
            }
        }
    }

    /**
     * Builds preferences for the request's login from the shared storage and the definition's
     * preferences section; container and I/O failures become UnavailableException carrying only
     * the original message.
     */
    private PortletPreferences loadPreferences(
            final HttpServletRequest req, final PortletId pid)
    throws UnavailableException {
        final PortletProxy proxy = getPortletProxy(pid.getPortletName());
        PortletPreferences prefs;
        try {
            final PreferencesId prefsId = getPreferencesId(pid, req);
            final PreferencesDefinition prefsDef =
                    proxy.getPortletDefinition().getPreferencesDefinition();
            prefs = new PortletPreferences(prefsId, _preferencesStorage, prefsDef);
        }
        catch (final PortletContainerException e) {
            throw new UnavailableException("Cannot create portlet preferences: " + e.getMessage());
        }
        catch (final IOException e) {
            throw new UnavailableException("Cannot read portlet preferences: " + e.getMessage());
        }
        return prefs;
    }

    private PortletProxy getPortletProxy(
            final String name)
    throws UnavailableException {
        // Only portlets registered by addLocalPortlet are found; any other name throws
        // UnavailableException.
        _log.debug("portlet proxy name: " + name);
        final PortletProxy proxy = _proxiesByName.get(name);
        if (proxy == null) {
            throw new UnavailableException("portlet not found: " + name);
        }
        else {
            return proxy;
        }
    }

    /**
     * Each proxy is bound to the current _portletContext, so setPortalContext must already have
     * run, as it does in onApplicationEvent before the definitions are added.
     */
    void addLocalPortlet(
            final PortletDefinition def) {
        _proxiesByName.put(def.getName(), new PortletProxy(_portletContext, def));
    }

    /**
     * A missing portlet.xml is not an error: an empty PortletApp yields a portal context without
     * portlets. Parse failures are wrapped in PortletContainerException, and the byte stream is
     * closed either way.
     */
    private PortletApp readConfig(
            final ServletContext context)
    throws PortletContainerException {
        final InputSource source = getInputSource(context, "/WEB-INF/portlet.xml");
        if (source == null) {
            _log.info("No portlet.xml, using default portal context without portlets");
            return new PortletApp();
        }
        else {
            try {
                return (PortletApp)getUnmarshaller(context).unmarshal(source);
            }
            catch (final Exception e) {
                throw new PortletContainerException("Unable to load and parse portlet.xml", e);
            }
            finally {
                IOUtils.closeQuietly(source.getByteStream());
            }
        }
    }

    /**
     * A new Unmarshaller and mapping are built on each call; the mapping stream is closed whether
     * or not loading succeeds.
     */
    private Unmarshaller getUnmarshaller(
            final ServletContext context)
    throws MappingException, IOException {
        final Unmarshaller u = new Unmarshaller(PortletApp.class);
        final Mapping mapping = new Mapping();
        final InputStream mappingStream = getClass().getResourceAsStream(MAPPING_FILE);
        if (mappingStream == null) {
            throw new IllegalStateException(
                    "Cannot load castor mapping: " + MAPPING_FILE);
        }
        try {
            mapping.loadMapping(new InputSource(mappingStream));
            u.setMapping(mapping);
        }
        finally {
            mappingStream.close();
        }
        return u;
    }

    private static InputSource getInputSource(
            final ServletContext context, final String file) {
        final InputStream in = context.getResourceAsStream(file);
        // Returns null instead of throwing when the resource is absent, which readConfig treats as
        // "no configuration".
        return in == null ? null : new InputSource(in);
    }

    private static PreferencesId getPreferencesId(
            final PortletId portletId, final HttpServletRequest req) {
        // Every request without a principal gets the same login value, so such requests share one
        // PreferencesId per portlet.
        final Principal p = req.getUserPrincipal();
        final String login = p == null ? "" : p.getName();
        return new PreferencesId(portletId, login);
    }

    /**
     * Replaces the portlet context; proxies created earlier keep the context they were given.
     */
    void setPortalContext(
            final PmPortalContext context) {
        _portletContext = new PortletContext(
                _servletContext, context, _documentSource, _internalResourceDir);
    }
    
    /**
     * Only events of this bean's own application context are handled, as decided by
     * isOwnApplicationContext; events of any other context are ignored.
     */
    public void onApplicationEvent(
            final ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            final ApplicationContext context =
                    ((ContextRefreshedEvent)event).getApplicationContext();
            if (isOwnApplicationContext(context)) {
                // Any failure is logged and kept in _initException instead of propagating, so
                // startup goes on and the container keeps whatever portal context and proxies it
                // had set up before the failure.
                try {
                    final PortletApp config = readConfig(_servletContext);
                    setPortalContext(
                            new PortalContext(
                                    getNamedSet(config.getCustomPortletModes()),
                                    getNamedSet(config.getCustomWindowStates()),
                                    _userAttributeMapper,
                                    getNamedSet(config.getUserAttributes()),
                                    _supportedContentTypes));
                    _log.debug("Portal context: " + _portletContext.getPortalContext());
                    final Collection<PortletDefinition> definitions =
                            config.getPortletDefinitions();
                    _log.debug("Portlet definitions: " + definitions);
                    // A null collection of definitions is treated as "no portlets".
                    if (definitions != null) {
                        for (final PortletDefinition d : definitions) {
                            addLocalPortlet(d);
                        }
                    }
                    _log.debug("portlets: " + _proxiesByName);
                }
                catch (final Exception e) {
                    _log.error("error during initialize", e);
                    _initException = e;
                }
            }
        }
        else if (event instanceof ContextClosedEvent) {
            final ApplicationContext context =
                    ((ContextClosedEvent)event).getApplicationContext();
            // Close clears the init error, destroys every proxy, empties the map and installs a
            // portal context with no custom modes, window states or user attributes, so a later
            // refresh starts from an empty registry.
            if (isOwnApplicationContext(context)) {
                _initException = null;
                for (final PortletProxy proxy : _proxiesByName.values()) {
                    proxy.destroy();
                }
                _proxiesByName.clear();
                setPortalContext(
                        new PortalContext(
                                Collections.<String>emptySet(),
                                Collections.<String>emptySet(),
                                _userAttributeMapper,
                                Collections.<String>emptySet(),
                                _supportedContentTypes));
            }
        }
    }
    
    /**
     * Collects the names into a new set, so entries with the same name collapse into one; a null
     * argument throws NullPointerException.
     */
    private Set<String> getNamedSet(
            final Set<? extends Named> named) {
        final Set<String> result = new HashSet<String>();
        for (final Named n : named) {
            result.add(n.getName());
        }
        return result;
    }
}
