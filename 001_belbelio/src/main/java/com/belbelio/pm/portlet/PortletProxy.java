/*
 * Builds a portlet from its definition: the config and the supported locales first, then an
 * instance of the named class, created by reflection and initialized. A failure at any of these
 * steps is stored in one exception field rather than thrown. processAction and render rethrow the
 * stored exception before they reach the portlet. An UnavailableException from a request destroys
 * the portlet and stores that exception, so every later request fails the same way.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.config.PortletDefinition;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.UnavailableException;

import org.apache.log4j.Logger;

/**
 * Wraps the portlet created from a portlet definition, together with its config and
 * supported locales.
 */
public class PortletProxy {

    private static Logger _log = Logger.getLogger(PortletProxy.class);

    private PmPortletContext _portletContext;
    private PortletDefinition _portletDefinition;
    private PortletConfig _portletConfig;
    private Set<Locale> _validLocales;
    private Portlet _portlet;
    /**
     * Once set, this makes every later processAction and render throw it, and nothing in this
     * class clears it.
     */
    private PortletException _exception;


    /**
     * Creates and initializes the portlet described by the definition.
     * A failure is kept and rethrown on request handling.
     */
    public PortletProxy(PmPortletContext context, PortletDefinition definition) {
        // A PortletException from class creation is stored rather than thrown, so construction
        // always completes. The portlet then remains null, and requests rethrow the stored failure.
        try {
            _portletContext = context;
            _portletDefinition = definition;
            _portletConfig = new PortletConfig(context, definition);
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

    private void initPortlet() {
        try {
            // If init fails, _portlet is nulled so the half-initialized portlet is never called. A
            // RuntimeException is wrapped so that callers only ever see a PortletException.
            _portlet.init(_portletConfig);
        } catch (PortletException e) {
            _portlet = null;
            _exception = e;
        } catch (RuntimeException e) {
            _portlet = null;
            _exception = new PortletException(e);
        }
    }

    public PmPortletContext getPortletContext() {
        return _portletContext;
    }

    public PortletDefinition getPortletDefinition() {
        return _portletDefinition;
    }

    public PortletConfig getPortletConfig() {
        return _portletConfig;
    }

    public Set<Locale> getValidLocales() {
        return _validLocales;
    }

    /**
     * The title from the portlet's resource bundle, else the definition's portlet name.
     */
    public String getPortletName(Locale locale) {
        try {
            // Only a missing key or bundle falls back to the definition's name; other exceptions
            // from the bundle propagate.
            return _portletConfig.getResourceBundle(locale).getString("javax.portlet.title");
        } catch (MissingResourceException e) {
            return _portletDefinition.getName();
        }
    }

    public boolean supportsInstance() {
        // This is false once the portlet failed or was destroyed, because instanceof on null is
        // false; the same holds for supportsNestedContent.
        return _portlet instanceof InstanceSupport;
    }

    public boolean supportsNestedContent() {
        return _portlet instanceof NestedContentSupport;
    }


    ///////////////
    // request handling
    //////////////

    public void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        _log.debug("processing action. portlet: " + _portletDefinition.getName());
        if (_exception != null) {
            throw _exception;
        }
        try {
            _portlet.processAction(request, response);
        } catch (UnavailableException e) {
            // The portlet is destroyed before the exception is stored, so its resources are
            // released and later calls fail at the stored-exception check without touching it.
            destroy();
            _exception = e;
            throw e;
        }
    }

    public void render(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        _log.debug("rendering portlet: " + _portletDefinition.getName());
        if (_exception != null) {
            throw _exception;
        }
        try {
            _portlet.render(request, response);
        } catch (UnavailableException e) {
            destroy();
            _exception = e;
            throw e;
        }
    }

    public void destroy() {
        // The null check and reset make repeated calls harmless: the second call finds _portlet
        // null and does nothing.
        if (_portlet != null) {
            _portlet.destroy();
            _portlet = null;
        }
    }


    //////////////////
    // config helpers
    ////////////////

    private Set<Locale> getConfiguredLocales() {
        // A LinkedHashSet keeps the definition's order and drops duplicates, so "en", "de", "en"
        // gives [en, de]. An empty set results when the definition lists no locales.
        Set<Locale> result = new LinkedHashSet<Locale>();
        Set locales = _portletDefinition.getSupportedLocales();
        if (locales != null) {
            for (Iterator i = locales.iterator(); i.hasNext(); ) {
                String s = (String)i.next();
                // The whole string becomes the language part of the Locale, with no country or
                // variant split out.
                result.add(new Locale(s));
            }
        }
        return result;
    }


    /**
     * Holds one mode-switch link for the portlet box; PortletInstance builds it from a render URL
     * and an icon name made of the mode plus ".gif".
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


    /////////////
    // helpers
    ////////////

    private static Portlet createPortlet(String className) throws PortletException {
        try {
            // A class that exists but does not implement Portlet fails at this cast. Other
            // reflection failures, such as a missing public no-arg constructor, fall to the
            // generic catch.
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
