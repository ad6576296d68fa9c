/*
 * Adapts the servlet Filter contract to HTTP: doFilter casts the generic request and response and
 * passes them to the subclass's doHttpFilter, while init stores the FilterConfig that
 * getFilterConfig and getServletContext read. It also offers a parser for comma-separated lists.
 */
package com.belbelio.libs.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter for HTTP requests: subclasses implement doHttpFilter. Subclasses overriding init must
 * call super.init.
 */
public abstract class HttpFilter implements Filter {

    protected final Log _log = LogFactory.getLog(getClass());

    private FilterConfig _filterConfig;

    public void init(FilterConfig config) throws ServletException {
        _filterConfig = config;
    }

    /**
     * Nothing is held here to release; subclasses that hold resources may override.
     */
    public void destroy() {
    }

    public FilterConfig getFilterConfig() {
        return _filterConfig;
    }

    public ServletContext getServletContext() {
        // Throws NullPointerException if called before init has stored the config.
        return _filterConfig.getServletContext();
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        // The casts throw ClassCastException for a non-HTTP request or response.
        doHttpFilter((HttpServletRequest) req, (HttpServletResponse) res, chain);
    }

    protected abstract void doHttpFilter(
            HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException;

    /**
     * Splits "a, b,,c" into [a, b, c]: values are trimmed and empty ones dropped. Null gives an
     * empty list.
     */
    protected static List<String> getValuesFromCommaSeparatedList(String list) {
        List<String> values = new ArrayList<String>();
        if (list != null) {
            for (String value : list.split(",")) {
                // Trimming before the length check also drops entries of spaces only, e.g. "a, ,b"
                // gives [a, b].
                if (value.trim().length() > 0) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }
}
