/*
 * Runs a portlet that lives in the same manager process by forwarding lifecycle calls, capability
 * queries, names, locales and resource bundles to a PortletProxy, while holding the portlet's
 * preferences object itself. Rendering takes one of two paths, chosen by the definition's
 * expiration cache. Zero renders straight to the real response and yields no cache. Any other
 * value renders into a buffering response and packages the result as a MarkupCache. Processing an
 * action invalidates the markup cache held by the base class. The Velocity debug context gets the
 * preferences, the init params and the portlet class.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.config.InitParam;
import com.belbelio.pm.portlet.config.PortletCapability;
import com.belbelio.pm.portlet.config.PortletDefinition;
import com.belbelio.pm.portlet.prefs.PortletPreferences;
import com.belbelio.pm.portlet.prefs.PortletPreferencesProxy;
import com.belbelio.pm.portlet.prefs.PreferencesId;
import com.belbelio.pm.portlet.request.RenderResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;

import org.apache.velocity.VelocityContext;

/**
 * Portlet instance for portlets running locally in the context of the portlet manager.
 */
class LocalPortletInstance extends PortletInstance {

    /**
     * Source of every portlet-specific answer here: definition, config, capabilities, locales, and
     * the actual action and render calls.
     */
    private final PortletProxy _portletProxy;
    /**
     * Not final because setPreferences can swap it; createPreferences, reset, getPreferencesId and
     * PreferencesTool all read the current value at call time.
     */
    private PortletPreferences _preferences;

    public LocalPortletInstance(PortletId id, PortletProxy proxy, PortletPreferences prefs) {
        super(id, proxy.getPortletContext(), null);
        _portletProxy = proxy;
        _preferences = prefs;
    }

    @Override
    public boolean supportsInstance() {
        return _portletProxy.supportsInstance();
    }

    @Override
    public boolean supportsNestedContent() {
        return _portletProxy.supportsNestedContent();
    }

    PortletConfig getPortletConfig() {
        return _portletProxy.getPortletConfig();
    }

    @Override
    public javax.portlet.PortletPreferences createPreferences(boolean isModifiable) {
        // Each call wraps the one shared preferences object in a new proxy, so the modifiable flag
        // is chosen per proxy.
        return new PortletPreferencesProxy(_preferences, isModifiable);
    }

    @Override
    protected void processAction(PmActionRequest request, PmActionResponse response)
        throws PortletException, IOException {
        _portletProxy.processAction(request, response);
        // invalidate the cached markup after an action
        if (getMarkupCache() != null) {
            // MarkupCache.set(null) drops the cache control and flags the markup as used, so
            // isValid returns false from then on until set is called with a new cache.
            getMarkupCache().set(null);
        }
    }

    @Override
    protected MarkupCache renderMarkup(PmRenderRequest request, PmRenderResponse response)
        throws PortletException, IOException {
        int expires = _portletProxy.getPortletDefinition().getExpirationCache();
        // An expiration cache of 0 means no caching: output goes directly to the caller's response
        // and null is returned instead of a MarkupCache.
        if (expires == 0) {
            _portletProxy.render(request, response);
            return null;
        }
        HostContext hostContext = RequestUtil.getPortalUrl(request).getHostContext();
        // The buffering response collects content type, markup and title so they can be stored; it
        // is built from the portal URL's host context and the original servlet request and
        // response.
        RenderResponse bufferedResponse = new RenderResponse(hostContext, request.getServletRequest(),
            response.getServletResponse(), this);
        _portletProxy.render(request, bufferedResponse);

        CacheControl cacheControl = new CacheControl(expires);
        // The stored mode and window state are those of this request, so MarkupCache.isValid later
        // rejects the markup for any other mode or state.
        return new MarkupCache(bufferedResponse.getContentType(), bufferedResponse.getBufferedContent(),
                request.getPortletMode(), request.getWindowState(), bufferedResponse.getTitle(), cacheControl);
    }

    public PreferencesId getPreferencesId() {
        return _preferences.getId();
    }

    protected void setPreferences(PortletPreferences preferences) {
        _preferences = preferences;
    }

    @Override
    protected void reset() throws IOException, PortletException {
        super.reset();
        // The preferences are reset after the base reset and stored afterwards, so the stored
        // state reflects the reset values.
        _preferences.reset();
        _preferences.store();
    }

    @Override
    protected Set<Locale> getValidLocales() {
        return _portletProxy.getValidLocales();
    }

    @Override
    protected String getPortletName(Locale locale) {
        return _portletProxy.getPortletName(locale);
    }

    @Override
    public boolean isPortletModeAllowed(PortletMode portletMode) {
        // Both checks must pass: the base class rule, and the mode's toString appearing among the
        // configured names, compared as exact strings.
        return super.isPortletModeAllowed(portletMode)
            && getConfiguredModeNames().contains(portletMode.toString());
    }

    private Set<String> getConfiguredModeNames() {
        Set<String> names = new HashSet<String>();
        Set<PortletCapability> capabilities = _portletProxy.getPortletDefinition().getPortletCapabilities();
        if (capabilities != null) {
            for (PortletCapability c : capabilities) {
                if (c.getPortletModes() != null) {
                    names.addAll(c.getPortletModes());
                }
            }
        }
        // VIEW is always allowed by this check, even when no capability lists it or the definition
        // has no capabilities at all.
        names.add(CustomPortletMode.toString(PortletMode.VIEW));
        return names;
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        // Returns true as soon as any capability declares exactly this MIME type; no capabilities
        // gives false, and the argument must be non-null since equals is called on it.
        Set<PortletCapability> capabilities = _portletProxy.getPortletDefinition().getPortletCapabilities();
        if (capabilities != null) {
            for (PortletCapability c : capabilities) {
                if (mimeType.equals(c.getMimeType())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void fillDebugContext(PmRenderRequest request, PmRenderResponse response,
            VelocityContext context) {
        super.fillDebugContext(request, response, context);
        context.put("nestedContent", request.getNestedContent());
        context.put("initParams", getInitParams());
        context.put("portletClass", getPortletDefinition().getPortletClassName());
        context.put("preferences", new PreferencesTool());
    }

    private Set<InitParam> getInitParams() {
        Set<InitParam> initParams = getPortletDefinition().getInitParams();
        return initParams == null ? Collections.<InitParam>emptySet() : initParams;
    }

    private PortletDefinition getPortletDefinition() {
        return _portletProxy.getPortletDefinition();
    }

    @Override
    protected ResourceBundle getResourceBundle(Locale locale) throws IOException {
        return _portletProxy.getPortletConfig().getResourceBundle(locale);
    }

    /**
     * Velocity helper placed in the debug context under the key preferences; as an inner class it
     * reads the instance's current preferences on every call.
     */
    public class PreferencesTool {
        public int size() {
            return getKeys().size();
        }

        public List<String> getKeys() {
            // Collections.list copies the names enumeration into a new list, so size() walks all
            // names each time it is called.
            return Collections.list(_preferences.getNames());
        }

        public String[] getValues(String key) {
            return _preferences.getValues(key, null);
        }

        public boolean isWritable(String key) {
            return !_preferences.isReadOnly(key);
        }
    }

}
