/*
 * Sets up the portal user for each request and keeps it in the HTTP session. An action parameter
 * either logs in, from a ticket's credential or from login and password parameters, or logs out by
 * invalidating the session. A completed action normally ends in a redirect. Without a handled
 * action, a remote user from the container, optionally transformed, is looked up when the session
 * has no user. The session user is then wrapped into the request passed down the chain.
 */
package com.belbelio.pm;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.ticket.Credential;
import com.belbelio.libs.ticket.TicketMachine;
import com.belbelio.libs.util.StringTransformer;
import com.belbelio.pm.user.AuthenticatedHttpServletRequest;
import com.belbelio.pm.user.AuthenticationException;
import com.belbelio.pm.user.User;
import com.belbelio.pm.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter extends AbstractPortalFilter {

  /**
   * Session attribute under which the authenticated user is stored and read.
   */
  public static final String SESSION_KEY_USER = User.class.getName();
  public static final String PARAM_ACTION = "com.belbelio.action";
  public static final String ACTION_LOGIN = "login";
  public static final String ACTION_LOGOUT = "logout";
  public static final String PARAM_TICKET = "ticket";
  public static final String PARAM_LOGIN = "login";
  public static final String PARAM_PASSWORD = "password";

  public static String getLoginQuery(String ticket) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(PARAM_ACTION, ACTION_LOGIN);
    params.put(PARAM_TICKET, ticket);
    return HttpUtil.asQueryString(params);
  }

  public static String getLogoutQuery() {
    return HttpUtil.asQueryString(
        Collections.singletonMap(PARAM_ACTION, ACTION_LOGOUT));
  }

  /**
   * Optional; while null, remote user names are used unchanged as logins.
   */
  private StringTransformer _remoteLoginTransformer;

  public void setRemoteLoginTransformer(StringTransformer remoteLoginTransformer) {
    _remoteLoginTransformer = remoteLoginTransformer;
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    super.init(config);
    // The init parameter names a StringTransformer class that needs an accessible no-argument
    // constructor; without the parameter no transformation is applied.
    String transformerName = config.getInitParameter("remoteLoginTransformer");
    if(transformerName != null) {
      try {
        StringTransformer transformer =
          Class.forName(transformerName).asSubclass(StringTransformer.class).newInstance();
        setRemoteLoginTransformer(transformer);
      } catch(ClassNotFoundException e) {
        throw new ServletException("Remote login transformer class not found: "+transformerName, e);
      } catch(Exception e) {
        throw new ServletException("Cannot instantiate remote login transformer of class: "+transformerName, e);
      }
    }
  }

  @Override
  protected void doHttpFilter(
      HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException {

    // Must run before any parameter is read, so that parameters are decoded with the portal's
    // output encoding.
    req.setCharacterEncoding(getDocumentManager().getOutputEncoding());

    String authType = null;
    if (handleAuthentication(req)) {
      // The auth type is FORM only when a password parameter is present; otherwise it stays null.
      if (req.getParameter(PARAM_PASSWORD) != null) {
        authType = "FORM";
      }
      // After a successful login or any logout, onSuccess normally ends the request with a
      // redirect; with redirect=no the chain continues in this request.
      if (onSuccess(req, res)) {
        return;
      }
    } else {
      // Reached for no action, an unknown action or a failed login, so a failed login can still be
      // followed by a remote-user login.
      String remoteUser = req.getRemoteUser();
      if (remoteUser != null) {
        handleRemoteUser(remoteUser, req);
      }
    }

    // Read after any login or logout; after a logout this creates a fresh, empty session, so no
    // user is found.
    User user = getSessionUser(req);
    if (user != null) {
      req = new AuthenticatedHttpServletRequest(req, user, authType);
    }
    chain.doFilter(req, res);

  }

  /**
   * Returns true once it has sent a redirect, telling the filter to stop processing.
   */
  protected boolean onSuccess(HttpServletRequest req, HttpServletResponse res)
      throws PortalException, IOException {
    if ("no".equals(req.getParameter("redirect"))) {
      return false;
    }
    // redirect to the request URL without the query parameters
    String redirectUrl =
      res.encodeRedirectURL(req.getRequestURL().toString());
    _log.debug("redirecting to: " + redirectUrl);
    res.sendRedirect(redirectUrl);
    return true;
  }

  /**
   * Returns null when the transformer rejects the name with IllegalArgumentException, which skips
   * the user lookup.
   */
  protected String getAuthenticatableLogin(String remoteUser) {
    try {
      return getTransformedLogin(remoteUser);
    } catch ( IllegalArgumentException e ) {
      _log.warn("illegal remote user: " + remoteUser +" (" + e.getMessage() + ")");
      return null;
    }
  }

  /**
   * Hook for subclasses; by default an existing session user stays in place whatever remote user
   * arrives.
   */
  protected void handleRemoteUserWithSessionUser(
      User sessionUser, String remoteUser, HttpServletRequest request)
      throws PortalException {
    // nothing to do
  }

  // private

  private void handleRemoteUser(String remoteUser, HttpServletRequest request)
      throws PortalException {
    // Only a session without a user adopts the remote user, so an earlier login in this session is
    // not replaced.
    User sessionUser = getSessionUser(request);
    if (sessionUser == null) {
      handleRemoteUserWithoutSessionUser(remoteUser, request);
    } else {
      handleRemoteUserWithSessionUser(sessionUser, remoteUser, request);
    }
  }

  protected void handleRemoteUserWithoutSessionUser(
      String remoteUser, HttpServletRequest req) throws PortalException {
    // An unknown login is only logged, and the request continues without a user.
    String authenticatableLogin = getAuthenticatableLogin(remoteUser);
    if(authenticatableLogin != null) {
      try {
        User user = getUserManager().fetchUser(authenticatableLogin);
        _log.info("remote user has been accepted: " + user);
        setSessionUser(req, user);
      } catch (AuthenticationException e) {
        String message = "remote user does not exist: " + authenticatableLogin;
        if(null != _remoteLoginTransformer) {
          message += " (derived from: " + remoteUser + ")";
        }
        _log.warn(message);
      }
    }
  }

  private String getTransformedLogin(String login) {
    return _remoteLoginTransformer == null ? login : _remoteLoginTransformer.transform(login);
  }
  
  /**
   * Returns true when an action was completed: every logout, or a login that authenticated.
   */
  private boolean handleAuthentication(HttpServletRequest req)
      throws ServletException {
    String action = req.getParameter(PARAM_ACTION);
    if (action == null) {
      return false;
    }
    if (ACTION_LOGOUT.equals(action)) {
      return handleLogout(req);
    }
    if (ACTION_LOGIN.equals(action)) {
      return handleLogin(req);
    }
    return false;
  }

  private boolean handleLogin(HttpServletRequest req) throws PortalException {
    Credential credential = getCredential(req);
    String login = getLogin(req, credential);
    String password = getPassword(req, credential);

    _log.debug("login: " + login);

    // A missing or blank login, after trimming, fails without calling the user manager.
    if (login == null || login.length() <= 0) {
      return false;
    }
    try {
      User user;
      // With a ticket credential the user is fetched by login alone; otherwise a password
      // parameter is required and is passed to the user manager with the login.
      if (credential != null) {
        user = getUserManager().fetchUser(login);
      } else if (password == null) {
        return false;
      } else {
        user = getUserManager().fetchUser(login, password);
      }
      _log.debug("user has been authenticated: " + user);
      setSessionUser(req, user);
      return true;
    } catch (AuthenticationException e) {
      _log.debug("authentication failed", e);
      return false;
    }
  }

  private boolean handleLogout(HttpServletRequest req) {
    // Does not create a session just to invalidate it; invalidation is left to the configured
    // invalidator bean.
    HttpSession session = req.getSession(false);
    if (session != null) {
      SessionInvalidator invalidator = getSessionInvalidator();
      invalidator.invalidateSession(session);
    }
    return true;
  }

  private SessionInvalidator getSessionInvalidator() {
    return (SessionInvalidator) Factory.getBean(getServletContext(),
        SessionInvalidator.class);
  }

  private static String getLogin(HttpServletRequest req, Credential credential) {
    String login = credential != null ?
        credential.getLogin() : req.getParameter(PARAM_LOGIN);
    // Surrounding whitespace is trimmed from both the login and the password.
    return login == null ? null : login.trim();
  }

  private static String getPassword(
      HttpServletRequest req, Credential credential) {
    String password = credential != null ?
        credential.getPassword() : req.getParameter(PARAM_PASSWORD);
    return password == null ? null : password.trim();
  }

  private Credential getCredential(HttpServletRequest req) {
    String ticket = req.getParameter(PARAM_TICKET);
    // Without a ticket parameter the credential is null, and handleLogin uses the login and
    // password parameters instead.
    return ticket == null ? null : getTicketMachine().getCredential(ticket);
  }

  protected void setSessionUser(HttpServletRequest req, User user) {
    // Each stored user gets a new session id that still carries the old session's attributes.
    HttpSession session = renewSession(req);
    session.setAttribute(SESSION_KEY_USER, user);
  }

  private static HttpSession renewSession(HttpServletRequest req) {
    HttpSession oldSession = req.getSession(false);
    // Attributes are copied out first because an invalidated session can no longer be read.
    Map<String, Object> attributes = new HashMap<String, Object>();
    if (oldSession != null) {
      Enumeration<?> names = oldSession.getAttributeNames();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        attributes.put(name, oldSession.getAttribute(name));
      }
      oldSession.invalidate();
    }
    // Restores every copied attribute, including any previous user, which setSessionUser then
    // overwrites.
    HttpSession session = req.getSession(true);
    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
      session.setAttribute(entry.getKey(), entry.getValue());
    }
    return session;
  }

  private User getSessionUser(HttpServletRequest req) {
    // Creates a session if none exists, and returns null when no user has been stored in it.
    return (User) req.getSession(true).getAttribute(SESSION_KEY_USER);
  }

  private UserManager getUserManager() {
    return (UserManager) Factory.getBean(getServletContext(),
        UserManager.class);
  }

  private TicketMachine getTicketMachine() {
    return TicketMachine.getInstance();
  }
}
