package com.belbelio.libs.http;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects by a table of properties: the key is a requested path inside the webapp (see
 * HttpUtil.getRequestedPath), the value the target URL; a target starting with "/" is taken
 * relative to the context path. Requests without an entry pass on. Where the table comes from
 * is up to subclasses (adjustProperties), given the init-param "propertiesPath".
 */
public abstract class AbstractRedirectFilter extends HttpFilter {

    public static final String INIT_PARAMETER_PROPERTIES_PATH = "propertiesPath";

    /**
     * The redirect table; set by adjustProperties.
     */
    protected Properties _properties;

    private String _propertiesPath;

    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        _propertiesPath = config.getInitParameter(INIT_PARAMETER_PROPERTIES_PATH);
        if (_propertiesPath == null) {
            throw new ServletException(
                    "init-param " + INIT_PARAMETER_PROPERTIES_PATH + " missing");
        }
    }

    protected void doHttpFilter(
            HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        String target;
        synchronized (this) {
            adjustProperties(_propertiesPath);
            target = _properties == null
                    ? null : _properties.getProperty(HttpUtil.getRequestedPath(req));
        }
        if (target == null) {
            chain.doFilter(req, res);
        } else {
            _log.debug("Redirect " + req.getRequestURI() + " to " + target);
            HttpUtil.sendRedirect(res, target.startsWith("/") ? req.getContextPath() + target : target);
        }
    }

    /**
     * Loads or reloads _properties from the given path if needed; called on every request.
     */
    protected abstract void adjustProperties(String propertiesPath) throws IOException;
}
