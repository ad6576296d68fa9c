/*
 * Checks read permission for a request's internal path before the chain runs. Requests that carry
 * an HttpError pass straight through. Permissions come from the PermissionManager bean; an empty
 * set means the path is open unless authorizeAnyway is set. A denied request without a user gets
 * 401, and one with a user gets 403. Allowed restricted responses are marked Cache-Control
 * private, and open ones public unless a Cache-Control header is already set.
 */
package com.belbelio.pm;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.user.AuthorizationManager;

import java.io.IOException;
import java.security.Principal;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PermissionFilter extends AbstractPortalFilter {
    /**
     * When true, the AuthorizationManager is consulted even for paths with no permissions.
     */
    private boolean _authorizeAnyway = false;

    public void setAuthorizeAnyway(boolean authorizeAnyway) {
        _authorizeAnyway = authorizeAnyway;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        String authorizeAnyway = config.getInitParameter("authorizeAnyway");
        if (authorizeAnyway != null) {
            // Boolean.valueOf gives true only for "true", ignoring case; any other value turns the
            // setting off.
            _authorizeAnyway = Boolean.valueOf(authorizeAnyway);
        }
    }

    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Error requests skip the check.
        if (HttpError.extractFrom(request) != null) {
            chain.doFilter(request, response);
            return;
        }
        Path path = getInternalPath(request);
        Principal user = request.getUserPrincipal();
        checkPermissions(request, response, chain, user, path);
    }

    protected void checkPermissions(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain, Principal user,
            Path path) throws IOException, ServletException {
        // An empty login only feeds the log messages.
        String login = user == null ? "" : user.getName();
        _log.debug("Check: " + path.asString() + " login: " + login);

        Set<String> permissions;
        try {
            permissions = getPermissionManager().getPermissions(path);
        } catch (IOException e) {
            // The document attribute is dropped whenever access is refused, including when
            // permissions cannot be read.
            request.removeAttribute(Document.REQUEST_ATTRIBUTE);
            _log.error("[403] forbidden due to error: " + path, e);
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Permission read error: " + e.getMessage());
            return;
        }

        // Example: an empty set with authorizeAnyway false lets the request through without asking
        // the AuthorizationManager.
        if (!permissions.isEmpty() || _authorizeAnyway) {
            _log.debug("Check permissions: " + permissions + " of: " + path);
            if (!getAuthorizationManager().isAuthorized(request, permissions)) {
                request.removeAttribute(Document.REQUEST_ATTRIBUTE);
                if (user == null) {
                    _log.info("[401] unauthorized: " + path);
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not logged in");
                } else {
                    _log.info("[403] forbidden: " + path + ", login=" + user.getName());
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "User has no read permission: " + user.getName());
                }
                return;
            }
            _log.debug("Allowed for login: " + login);
            // Content behind permissions is marked private.
            response.setHeader("Cache-Control", "private");
        } else {
            // Leaves a Cache-Control header alone if something earlier already set one.
            if (!response.containsHeader("Cache-Control")) {
                response.setHeader("Cache-Control", "public");
            }
        }
        chain.doFilter(request, response);
    }

    private Path getInternalPath(HttpServletRequest request)
            throws IOException, InvalidRequestException {
        return new PortalUrl(getHostConfig(), request).getInternalPath();
    }

    protected PermissionManager getPermissionManager() {
        return (PermissionManager)Factory.getBean(
                getServletContext(), PermissionManager.class);
    }

    protected AuthorizationManager getAuthorizationManager() {
        return Factory.getAuthorizationManager(getServletContext());
    }
}
