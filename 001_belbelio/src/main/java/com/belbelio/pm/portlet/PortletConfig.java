/*
 * Builds a portlet's configuration from its definition: the name, the init parameters turned into
 * a name-to-value map, and localized resource bundles. Bundles come from two sources. Inline
 * bundles are built per language from the definition's portlet infos, each given a default bundle
 * made from the portlet name. An optional external bundle is resolved through the portlet context
 * under its internal resource directory. getResourceBundle picks the inline bundle for the
 * locale's language, combines it with the external one when that exists, and caches the result per
 * locale.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.config.InitParam;
import com.belbelio.pm.portlet.config.PortletDefinition;
import com.belbelio.pm.portlet.config.PortletInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Configuration of a portlet which is used to initialize a portlet. The portlet configuration
 * contains the name and initial parameters of the portlet.
 */
public class PortletConfig implements PmPortletConfig {

    private PmPortletContext _context;
    private final String _name;
    private Map<String, String> _params;
    private String _bundleName;
    private final ResourceBundle _defaultBundle;
    /**
     * Keyed by language code only, so the country and variant of a locale are ignored when picking
     * an inline bundle.
     */
    private Map<String, ResourceBundle> _inlineBundlesByLanguage;
    /**
     * Wrapped with synchronizedMap because getResourceBundle fills it lazily. Get and put are
     * separate steps, so two concurrent first calls for one locale may both fetch, and the later
     * put replaces the earlier.
     */
    private Map<Locale, ResourceBundle> _bundlesByLocale;

    public PortletConfig(PmPortletContext context, PortletDefinition definition) {
        _context = context;
        _name = definition.getName();
        // Empty or missing init params give an empty immutable map; if two params share a name,
        // the one iterated last keeps its value.
        _params = asMap(definition.getInitParams());
        _bundleName = definition.getResourceBundle();
        _defaultBundle = new PortletResourceBundle(_name);
        _inlineBundlesByLanguage = createInlineBundles(definition.getPortletInfos(), _defaultBundle);
        _bundlesByLocale = Collections.synchronizedMap(new HashMap<Locale, ResourceBundle>());
    }

    public String getPortletName() {
        return _name;
    }

    public javax.portlet.PortletContext getPortletContext() {
        return _context;
    }

    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(_params.keySet());
    }

    public String getInitParameter(String name) {
        if (name == null) {
            throw new IllegalArgumentException("param name must not be null");
        }
        return _params.get(name);
    }

    public String getInitParameter(String name, String defaultValue) {
        String value = getInitParameter(name);
        return value == null ? defaultValue : value;
    }

    public int getInitParameter(String name, int defaultValue) throws NumberFormatException {
        // The default goes through String.valueOf and then parseInt. For example, a missing param
        // with default 10 yields 10, while a stored value abc throws NumberFormatException.
        return Integer.parseInt(getInitParameter(name, String.valueOf(defaultValue)));
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        // bundles are cached per locale
        ResourceBundle res = _bundlesByLocale.get(locale);
        if (res == null) {
            res = fetchResourceBundle(locale);
            _bundlesByLocale.put(locale, res);
        }
        return res;
    }

    private ResourceBundle fetchResourceBundle(Locale locale) {
        ResourceBundle inlineBundle = getInlineBundle(locale);
        if(_bundleName != null) {
            // The path is the context's internal resource directory, a slash, then the configured
            // name; for example, directory res and name messages give res/messages.
            String  bundleName = _context.getInternalResourceDir()+'/'+_bundleName;
            ResourceBundle bundle = _context.getResourceBundle(bundleName, locale);
            if(bundle != null) {
                // The external bundle is combined with the locale's inline bundle rather than
                // replacing it.
                return new PortletResourceBundle(bundle, inlineBundle);
            }
        }
        // Reached when no bundle name is configured or the context finds no bundle under that
        // path.
        return inlineBundle;
    }

    @Override
    public String toString() {
        return "PortletConfig[" + _name + ", " + _params + "]";
    }

    private ResourceBundle getInlineBundle(Locale locale) {
        // A null locale selects the default bundle without consulting the inline map.
        if (locale == null) {
            return _defaultBundle;
        }
        // Example: locale de_CH looks up de, and a language with no portlet info falls back to the
        // default bundle.
        ResourceBundle bundle = _inlineBundlesByLanguage.get(locale.getLanguage());
        return bundle == null ? _defaultBundle : bundle;
    }

    private static Map<String, String> asMap(Set<InitParam> initParams) {
        if (initParams == null || initParams.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<String, String>();
        for (InitParam initParam : initParams) {
            result.put(initParam.getName(), initParam.getValue());
        }
        return result;
    }

    private static Map<String, ResourceBundle> createInlineBundles(
        Set<PortletInfo> portletInfos, ResourceBundle defaultBundle) {
        if (portletInfos == null || portletInfos.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, ResourceBundle> result = new HashMap<String, ResourceBundle>();
        for (PortletInfo portletInfo : portletInfos) {
            // Two infos with the same language overwrite each other, so the one iterated later
            // wins; every inline bundle is given the same default bundle.
            result.put(portletInfo.getLanguage(), new PortletResourceBundle(portletInfo, defaultBundle));
        }
        return result;
    }
}
