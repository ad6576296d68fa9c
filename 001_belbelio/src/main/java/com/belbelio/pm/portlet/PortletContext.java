/*
 * Serves as the portlet-side view of a web application and passes most calls straight to the
 * wrapped servlet context. Resource lookups (real path, URL, stream) first make the name start
 * with "/", then ask the optional document source. They fall back to the servlet context when
 * there is no source or the source reports the document as not found. Resource bundles are built
 * on top of the stream lookup by trying locale-specific property files from most to least
 * specific. Attribute and init-parameter access rejects null names before delegating.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.version.Version;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.doc.DocumentNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortletContext implements PmPortletContext
{
    private final Log _log = LogFactory.getLog(getClass());

    private final ServletContext _servletContext;

    private final PmPortalContext _portalContext;

    private final DocumentSource _documentSource;

    /**
     * Stored and exposed through its getter only; none of the lookups in this class reads it.
     */
    private final String _internalResourceDir;

    public PortletContext(ServletContext servletContext,
            PmPortalContext portalContext, DocumentSource documentSource,
            String internalResourceDir) {
        _servletContext = servletContext;
        _portalContext = portalContext;
        _documentSource = documentSource;
        _internalResourceDir = internalResourceDir;
    }

    public String getInternalResourceDir()
    {
        return _internalResourceDir;
    }

    public ServletContext getServletContext()
    {
        return _servletContext;
    }

    public PmPortalContext getPortalContext()
    {
        return _portalContext;
    }

    /**
     * Reports the product name and its major version joined by a slash, both taken from the
     * Version class.
     */
    public String getServerInfo()
    {
        return Version.getProductName() + "/" + Version.getMajorVersion();
    }

    /**
     * The fixed values 1 and 0 returned here and by getMinorVersion do not depend on the product
     * version that getServerInfo reports.
     */
    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    /**
     * A relative or null path yields null rather than an exception, and a servlet dispatcher that
     * is found is wrapped for portlet use.
     */
    public javax.portlet.PortletRequestDispatcher getRequestDispatcher(String path)
    {
        if (!isAbsolutePath(path)) {
            return null;
        }
        RequestDispatcher dispatcher = _servletContext.getRequestDispatcher(path);
        return dispatcher == null ? null : new PortletRequestDispatcher(dispatcher);
    }

    public javax.portlet.PortletRequestDispatcher getNamedDispatcher(String name)
    {
        RequestDispatcher dispatcher = _servletContext.getNamedDispatcher(name);
        return dispatcher == null ? null : new PortletRequestDispatcher(dispatcher);
    }

    public String getMimeType(String name)
    {
        return _servletContext.getMimeType(getResourcePath(name));
    }

    /**
     * A document from the source wins: its path is returned only when its URL uses the file
     * protocol, otherwise null, without consulting the servlet context. Only a not-found document
     * lets the servlet context answer.
     */
    public String getRealPath(String name)
    {
        name = getResourcePath(name);
        if (_documentSource != null) {
            try {
                URL url = _documentSource.getDocument(name).getURL();
                return url != null && url.getProtocol().equals("file") ? url.getPath() : null;
            } catch (DocumentNotFoundException e) {
                // ignore
            }
        }
        return _servletContext.getRealPath(name);
    }

    public Set<?> getResourcePaths(String name)
    {
        return _servletContext.getResourcePaths(getResourcePath(name));
    }

    /**
     * Unlike getRealPath and getResourceAsStream, a path without a leading slash is refused with
     * MalformedURLException, so the normalisation below never changes the path here.
     */
    public URL getResource(String path) throws MalformedURLException
    {
        assertAbsolutePath(path);
        path = getResourcePath(path);
        if (_documentSource != null) {
            try {
                return _documentSource.getDocument(path).getURL();
            } catch (DocumentNotFoundException e) {
                // ignore
            }
        }
        return _servletContext.getResource(path);
    }

    /**
     * A document that exists but cannot be opened returns null at once. The servlet context is
     * tried only when the document is not found or no source is configured.
     */
    public InputStream getResourceAsStream(String path)
    {
        _log.debug("Resource: " + path);
        path = getResourcePath(path);
        if (_documentSource != null) {
            try {
                return _documentSource.getDocument(path).getInputStream();
            } catch (DocumentNotFoundException e) {
                // ignore
            } catch (IOException e) {
                return null;
            }
        }
        return _servletContext.getResourceAsStream(path);
    }

    public Enumeration<?> getInitParameterNames()
    {
        return _servletContext.getInitParameterNames();
    }

    public String getInitParameter(String name)
    {
        assertValidName(name);
        return _servletContext.getInitParameter(name);
    }

    public String getPortletContextName()
    {
        return _servletContext.getServletContextName();
    }

    public Enumeration<?> getAttributeNames()
    {
        return _servletContext.getAttributeNames();
    }

    public Object getAttribute(String name)
    {
        assertValidName(name);
        return _servletContext.getAttribute(name);
    }

    public void setAttribute(String name, Object o)
    {
        assertValidName(name);
        _servletContext.setAttribute(name, o);
    }

    public void removeAttribute(String name)
    {
        assertValidName(name);
        _servletContext.removeAttribute(name);
    }

    /**
     * Adds a slash when it is missing, e.g. "WEB-INF/a.vm" becomes "/WEB-INF/a.vm"; a null path
     * throws NullPointerException.
     */
    private String getResourcePath(String path)
    {
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * Walks the candidate names in order and returns the first one whose properties file can be
     * read. It returns null if no file exists, and also when the first existing file fails to
     * parse, without trying the less specific names.
     */
    public ResourceBundle getResourceBundle(String bundleName, Locale locale) {
        for (String name : createBundleNames(bundleName, locale)) {
            // Dots become directory separators, so "com.x.Messages_de" is looked up as
            // "com/x/Messages_de.properties", which getResourceAsStream then makes absolute.
            String path  = name.replace('.', '/') + ".properties";
            InputStream in = getResourceAsStream(path);
            if (in != null) {
                _log.debug("Load resource bundle " + bundleName + " from: " + path);
                try {
                    return new PropertyResourceBundle(in);
                } catch (IOException e) {
                    return null;
                } finally {
                    // The stream is closed whether parsing succeeded or failed; a close error is
                    // swallowed so it cannot replace the return value.
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the names most specific first. For base "msg" and locale de_DE_X the list is
     * msg_de_DE_X, msg_de_DE, msg_de, msg; a null locale gives just msg.
     */
    private List<String> createBundleNames(String bundleName, Locale locale)
    {
        List<String> result = new ArrayList<String>(3);
        StringBuffer buffer = new StringBuffer(bundleName);
        // The base name comes last, after the more specific names added in front of it.
        result.add(buffer.toString());
        if (locale == null) {
            return result;
        }
        if (locale.getLanguage().length() > 0) {
            buffer.append('_').append(locale.getLanguage());
            result.add(0, buffer.toString());
        } else if (locale.getCountry().length() > 0 || locale.getVariant().length() > 0) {
            buffer.append('_');
        }
        if (locale.getCountry().length() > 0) {
            buffer.append('_').append(locale.getCountry());
            result.add(0, buffer.toString());
        } else if (locale.getVariant().length() > 0) {
            buffer.append('_');
        }
        if (locale.getVariant().length() > 0) {
            buffer.append('_').append(locale.getVariant());
            result.add(0, buffer.toString());
        }
        return result;
    }

    public void log(String message)
    {
        _servletContext.log(message);
    }

    public void log(String message, Throwable throwable)
    {
        _servletContext.log(message, throwable);
    }

    /**
     * Guards the attribute and init-parameter lookups; the name enumerations need no check.
     */
    private void assertValidName(String name)
    {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
    }

    private void assertAbsolutePath(String path)
    throws MalformedURLException
    {
        if (!isAbsolutePath(path)) {
            throw new MalformedURLException("path must begin with /");
        }
    }

    private boolean isAbsolutePath(String path)
    {
        return path != null && path.startsWith("/");
    }
}
