/*
 * Serves one RootContext, built from the properties source, for every request, URI, URL or path
 * lookup. The context is built in afterPropertiesSet and rebuilt on the next lookup whenever the
 * properties source reports a change. Lookups by request, URI or URL also reject a scheme the
 * context does not enable, while lookup by path skips that check.
 */
package com.belbelio.pm;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.host.RootContext;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;

/**
 * Host configuration for applications installed on only one host.
 */
public class SingleHostConfig extends AbstractHostConfig
        implements InitializingBean {
    private RootContext _context;

    public void afterPropertiesSet() throws IOException {
        createContext();
    }

    /**
     * Returns the current field without checking for changes, so it can hold a stale context until
     * another lookup rebuilds it, and a null element before afterPropertiesSet has run.
     */
    public Set getAllHostContexts() {
        return Collections.singleton(_context);
    }

    public HostContext getHostContext(HttpServletRequest request)
            throws InvalidRequestException, IOException {
        return getHostContext(request.isSecure());
    }

    public HostContext getHostContext(URI uri)
            throws InvalidRequestException, IOException {
        return getHostContext(isSecure(uri));
    }

    public HostContext getHostContext(URL url)
            throws InvalidRequestException, IOException {
        return getHostContext(isSecure(url));
    }

    /**
     * Example: a non-secure request when the context enables only secure access makes
     * isEnabled(false) false, so an InvalidRequestException naming the scheme from
     * HttpUtil.getScheme(false) is thrown.
     */
    private HostContext getHostContext(boolean secure)
            throws InvalidRequestException, IOException {
        RootContext root = getContext();
        if (!root.isEnabled(secure)) {
            throw new InvalidRequestException("invalid scheme: "
                    + HttpUtil.getScheme(secure));
        }
        return root;
    }

    /**
     * The path is ignored and no scheme check is made; the result is the single context.
     */
    public HostContext getHostContext(String path) throws IOException {
        return getContext();
    }

    private RootContext getContext() throws IOException {
        // Rebuilds when no context exists yet or the properties have changed, so callers always
        // receive a context built from the latest properties.
        if (_context == null || getPropertiesSource().hasChanged()) {
            createContext();
        }
        return _context;
    }

    private void createContext() throws IOException {
        _context = new RootContext(getPropertiesSource().getProperties());
    }

    /**
     * URI exposes the scheme through getScheme, URL through getProtocol; both go through the same
     * HttpUtil check.
     */
    private static boolean isSecure(URI uri) {
        return HttpUtil.isSecure(uri.getScheme());
    }

    private static boolean isSecure(URL url) {
        return HttpUtil.isSecure(url.getProtocol());
    }
}

// vim: set et ts=4 sw=4:
