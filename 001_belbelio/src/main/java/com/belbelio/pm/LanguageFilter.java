/*
 * Chooses the language for each request. A valid or invalid language request parameter updates the
 * session language and answers with a redirect. Otherwise the language comes from the session,
 * then from a user attribute. If neither gives one and an Accept-Language header counts, the
 * request passes through unchanged. In all other cases the request is wrapped in a
 * FixedLocaleRequest carrying the host context's valid locale. Settings come from the setters or
 * from the filter's init parameters.
 */
package com.belbelio.pm;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.user.User;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LanguageFilter extends AbstractPortalFilter {
    public static final String INIT_PARAM_LANG_PARAM = "requestParameterName";
    public static final String INIT_PARAM_LANG_USER_ATTR = "userAttribute";
    public static final String INIT_PARAM_IGNORE_ACCEPT_HEADER =
            "ignoreAcceptHeader";

    /**
     * Session key, namespaced by class name so it cannot clash with other session attributes.
     */
    static final String SESSION_KEY_LANG = LanguageFilter.class.getName() + ".lang";
    static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * Always creates a session. A null language removes the attribute, and an unchanged value is
     * not written again.
     */
    public static void setSessionLanguage(HttpServletRequest req, String language) {
        HttpSession session = req.getSession(true);
        if (language == null) {
            session.removeAttribute(SESSION_KEY_LANG);
        } else if (!language.equals(session.getAttribute(SESSION_KEY_LANG))) {
            session.setAttribute(SESSION_KEY_LANG, language);
        }
    }

    /**
     * When true, the Accept-Language header never stops the request from being wrapped with a
     * fixed locale.
     */
    protected boolean _ignoreAcceptHeader;
    /**
     * Null disables language selection by request parameter.
     */
    protected String _requestParameterName;
    /**
     * Null disables language lookup from the user.
     */
    protected String _userAttribute;

    public void setIgnoreAcceptHeader(boolean ignoreAcceptHeader) {
        _ignoreAcceptHeader = ignoreAcceptHeader;
    }

    public void setRequestParameterName(String name) {
        _requestParameterName = name;
    }

    public void setUserAttribute(String attribute) {
        _userAttribute = attribute;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        // Each init parameter overrides a setter value only when it is present.
        final String requestParameter =
                config.getInitParameter(INIT_PARAM_LANG_PARAM);
        if (requestParameter != null) {
            setRequestParameterName(requestParameter);
        }
        final String userAttribute =
                config.getInitParameter(INIT_PARAM_LANG_USER_ATTR);
        if (userAttribute != null) {
            setUserAttribute(userAttribute);
        }
        String ignoreAcceptHeader =
                config.getInitParameter(INIT_PARAM_IGNORE_ACCEPT_HEADER);
        if (ignoreAcceptHeader != null) {
            setIgnoreAcceptHeader(Boolean.valueOf(ignoreAcceptHeader));
        }
    }

    @Override
    protected void doHttpFilter(HttpServletRequest req,
            HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HostConfig config = getHostConfig();
        HostContext context = config.getHostContext(req);
        // True means the parameter was present and the session was updated or cleared; a redirect
        // then follows instead of running the chain.
        if (adjustSessionLanguageByParameter(req, context)) {
            res.sendRedirect(res.encodeRedirectURL(new PortalUrl(config,
                    req).asString()));
        } else {
            req = adjustLanguage(req, context);
            chain.doFilter(req, res);
        }
    }

    /**
     * Order: session, then user attribute, then the Accept-Language header. With no language at
     * all and the header ignored or absent, an empty list goes to getValidLocale.
     */
    private HttpServletRequest adjustLanguage(HttpServletRequest req,
            HostContext context) {
        String language = getSessionLanguage(req);
        if (language == null) {
            language = getUserLanguage(req, context);
        }
        if (language == null && hasAcceptHeader(req)) {
            return req;
        }
        List<Locale> locales = (language == null)
                ? Collections.<Locale>emptyList()
                : Collections.singletonList(new Locale(language));
        return new FixedLocaleRequest(req, context.getValidLocale(locales));
    }

    private String getSessionLanguage(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session == null)
            return null;
        String language = (String) session.getAttribute(SESSION_KEY_LANG);
        debugLanguage("session", language);
        return language;
    }

    private boolean hasAcceptHeader(HttpServletRequest req) {
        // The header counts only when it is not ignored and has at least one value.
        return !_ignoreAcceptHeader &&
                req.getHeaders(HEADER_ACCEPT_LANGUAGE).hasMoreElements();
    }

    private boolean adjustSessionLanguageByParameter(HttpServletRequest req,
            HostContext context) {
        try {
            String language = getValidParameterLanguage(req, context);
            if (language == null)
                return false;
            setSessionLanguage(req, language);
            return true;
        } catch (IllegalArgumentException e) {
            setSessionLanguage(req, null);
            return true;
        }
    }

    /**
     * A language is valid when the host context maps it back to the same code. Locale lowercases
     * its language, so "DE" becomes "de", does not equal "DE", and is rejected.
     */
    private boolean isValidLanguage(HostContext context, String language) {
        return language != null &&
                language.equals(context.getValidLocale(
                        Collections.singletonList(new Locale(language))).getLanguage());
    }

    private String getValidParameterLanguage(HttpServletRequest req,
            HostContext context) {
        if (_requestParameterName != null) {
            try {
                // The encoding must be set before the first getParameter call to affect how
                // parameters are decoded; an unsupported encoding is treated as no parameter.
                req.setCharacterEncoding(getDocumentManager().getOutputEncoding());
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            String language = req.getParameter(_requestParameterName);
            debugLanguage("url parameter", language);
            if (language != null && !isValidLanguage(context, language)) {
                throw new IllegalArgumentException("Unsupported language: " +
                        language);
            }
            return language;
        }
        return null;
    }

    /**
     * A missing or invalid user value gives null. An IllegalArgumentException from getAttribute is
     * logged as an unknown attribute, and null is returned as well.
     */
    private String getUserLanguage(HttpServletRequest req,
            HostContext context) {
        if (_userAttribute != null) {
            User user = RequestUtil.getUser(req);
            if (user != null) {
                try {
                    String language = (String) user.getAttribute(_userAttribute);
                    debugLanguage("user", language);
                    if (!isValidLanguage(context, language))
                        return null;
                    return language;
                } catch (IllegalArgumentException e) {
                    _log.warn("Unknown user attribute: " + _userAttribute);
                }
            }
        }
        return null;
    }

    /**
     * Logs only languages that were actually found.
     */
    private void debugLanguage(String context, String language) {
        if (language != null) {
            _log.debug("Language by " + context + ": " + language);
        }
    }
}
