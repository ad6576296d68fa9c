package com.belbelio.pm.test;

import com.belbelio.pm.portlet.PmPortalContext;
import com.belbelio.pm.portlet.PmPortletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.mock.web.portlet.MockPortletContext;

/**
 * Mock implementation of a specific live portlet context. Fill it with all
 * values your code needs.
 *
 * @see com.belbelio.pm.portlet.PmPortletContext
 */
public class MockPmPortletContext
    extends MockPortletContext implements PmPortletContext
{

    private PmPortalContext _portalContext;

    private ServletContext _servletContext;

    private ResourceLoader _resourceLoader;


    /**
     * Creates this context with a default portal context.
     *
     * @see MockPmPortalContext
     */
    public MockPmPortletContext() {
        // Each call creates its own portal context.
        this(new MockPmPortalContext());
    }

    /**
     * Creates this context with the given <var>portalContext</var>.
     */
    public MockPmPortletContext(PmPortalContext portalContext) {
        this(portalContext, new MockResourceLoader());
    }

    /**
     * Creates this context with the given <var>portalContext</var> and
     * <var>resourceLoader</var>.
     */
    public MockPmPortletContext(
        PmPortalContext portalContext, ResourceLoader resourceLoader)
    {
        // The superclass and the servlet context resolve resources through the same loader, so
        // both see the same resources.
        super(resourceLoader);
        _resourceLoader = resourceLoader;
        _servletContext = new MockServletContext(resourceLoader);
        _portalContext = portalContext;
    }

    @Override
    public PmPortalContext getPortalContext() {
        return _portalContext;
    }

    @Override
    public ServletContext getServletContext() {
        return _servletContext;
    }

    public ResourceBundle getResourceBundle(String bundleName, Locale locale) {
        // The bundle path comes from the name and the locale: "msg.texts" with Locale.GERMANY
        // reads "msg/texts_de_DE.properties". There is no fallback to a less specific locale, and
        // a missing file gives null.
        InputStream in = _servletContext.getResourceAsStream(
            bundleName.replace('.', '/') + "_" + locale + ".properties");
        try {
            return in == null ? null : new PropertyResourceBundle(in);
        } catch (IOException e) {
            // A read failure is treated like a missing bundle.
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public String getInternalResourceDir() {
        return "/WEB-INF/templates";
    }

    /**
     * Sets a binary resource, if a {@link MockResourceLoader} is used.
     */
    public void setResource(String path, byte[] resource) {
        // Only a MockResourceLoader can take resources; any other loader throws.
        if (_resourceLoader instanceof MockResourceLoader) {
            ((MockResourceLoader) _resourceLoader).setResource(path, resource);
        } else {
            throw new UnsupportedOperationException("No mock resource loader");
        }
    }

}
