package com.belbelio.pm.util;

import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.pm.PortletUtil;
import com.belbelio.libs.pm.TextTool;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.doc.CalendarTool;
import com.belbelio.pm.doc.DocumentTool;
import com.belbelio.pm.doc.ErrorTool;
import com.belbelio.pm.doc.HtmlTool;
import com.belbelio.pm.doc.ResourceTool;
import com.belbelio.pm.doc.UserTool;
import com.belbelio.pm.portlet.PmPortletRequest;
import com.belbelio.pm.portlet.PmRenderRequest;
import com.belbelio.pm.portlet.PortletContainer;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.PortletTool;
import com.belbelio.pm.portlet.RenderMode;
import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.user.AuthenticatedHttpServletRequest;
import com.belbelio.pm.user.AuthorizationManager;
import com.belbelio.pm.user.User;
import com.belbelio.pm.user.UserPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.activation.FileTypeMap;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.ToolManager;
import org.apache.velocity.tools.config.ConfigurationUtils;
import org.apache.velocity.tools.config.FactoryConfiguration;

public class RequestUtil {

  /**
   * The keys are built from class names so these attributes do not collide with other request
   * attributes.
   */
  private static final String KEY_PORTAL_URL = PortalUrl.class.getName();
  private static final String KEY_REQUEST_URL = RequestUrl.class.getName();
  private static final String KEY_PORTLET_ID = PortletId.class.getName();
  private static final String KEY_RENDER_MODE = RenderMode.class.getName();
  private static final String KEY_NESTED_CONTENT = RequestUtil.class.getName() + "_nestedContent";
  private static final String KEY_LANGUAGE = RequestUtil.class.getName() + "_language";
  private static final String KEY_PRISTINE_CONTEXT_PATH =
        RequestUtil.class.getName() + "_pristineContextPath";
  private static final String KEY_REQUEST_ID = RequestUtil.class.getName() + "_requestId";

  /**
   * Name of the request attribute that holds the applicable request URI before the request
   * has been directed to a resource by a call to
   * {@link javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)}.
   */
  public static final String KEY_INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";
  /**
   * Name of the request attribute that holds the applicable context path before the request
   * has been directed to a resource by a call to
   * {@link javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)}.
   */
  public static final String KEY_INCLUDE_CONTEXT_PATH = "javax.servlet.include.context_path";
  /**
   * Name of the request attribute that holds the applicable servlet path before the request
   * has been directed to a resource by a call to
   * {@link javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)}.
   */
  public static final String KEY_INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
  /**
   * Name of the request attribute that holds the applicable path info before the request
   * has been directed to a resource by a call to
   * {@link javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)}.
   */
  public static final String KEY_INCLUDE_PATH_INFO = "javax.servlet.include.path_info";
  /**
   * Name of the request attribute that holds the applicable query string before the request
   * has been directed to a resource by a call to
   * {@link javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest, javax.servlet.ServletResponse)}.
   */
  public static final String KEY_INCLUDE_QUERY_STRING = "javax.servlet.include.query_string";
  /**
   * Name of the request attribute that holds the content type in case of an include.
   */
  public static final String KEY_INCLUDE_CONTENT_TYPE = "javax.servlet.include.content_type";

  public static User getUser(HttpServletRequest req) {
    // The user is stored on the request as serialized bytes. A missing attribute means no user,
    // and null is returned.
    byte[] bytes = (byte[]) req.getAttribute(
          AuthenticatedHttpServletRequest.KEY_USER);
    if (bytes == null) return null;
    return (User) Util.asObject(bytes);
  }

  public static Principal getUserPrincipal(HttpServletRequest req) {
    final User user = getUser(req);
    if (user == null) return null;
    // Each call builds a new PmPrincipal. Principals for the same user still compare equal because
    // equals and hashCode delegate to the user.
    return new PmPrincipal(user);
  }

  /**
   * @deprecated Returns the user only if the principal of the portlet request is a
   * {@link UserPrincipal}, otherwise <tt>null</tt>.
   */
  @Deprecated
  public static User getUser(PortletRequest req) {
    final Principal user = req.getUserPrincipal();
    if (user instanceof UserPrincipal) {
      return ((UserPrincipal) user).getUser();
    }
    return null;
  }

  /**
   * Returns a map of key/value pairs. You should know what you put there.
   */
  public static Map<String, String> getUserInfo(PortletRequest req) {
    // The attribute is cast without any check. The result is null when the attribute has not been
    // set.
    return (Map<String, String>) req.getAttribute(PortletRequest.USER_INFO);
  }

  /**
   * Sets a serialized version of {@link com.belbelio.pm.PortalUrl}.
   */
  public static void setPortalUrl(HttpServletRequest req, PortalUrl url) {
    // Both getPortalUrl overloads read this same attribute, so it can be set on the servlet
    // request and read back through a portlet request.
    req.setAttribute(KEY_PORTAL_URL, url.asBytes());
  }

  /**
   * <p>Returns an instance of {@link com.belbelio.pm.PortalUrl}
   * that was set by {@link #setPortalUrl}.  Throws an
   * <tt>IllegalStateException</tt> if it has not been set.</p>
   */
  public static PortalUrl getPortalUrl(HttpServletRequest req) {
    return deserializePortalUrl(
          (byte[]) req.getAttribute(KEY_PORTAL_URL));
  }

  /**
   * <p>Returns an instance of {@link com.belbelio.pm.PortalUrl}
   * that was set by {@link #setPortalUrl}.  Throws an
   * <tt>IllegalStateException</tt> if it has not been set.</p>
   */
  public static PortalUrl getPortalUrl(PortletRequest req) {
    return deserializePortalUrl(
          (byte[]) req.getAttribute(KEY_PORTAL_URL));
  }

  /**
   * <p>Sets information about the current portlet request url.</p>
   */
  public static void setRequestUrl(HttpServletRequest req, RequestUrl url) {
    req.setAttribute(KEY_REQUEST_URL, url.asBytes());
  }

  /**
   * <p>Returns an instance of {@link RequestUrl}
   * that was set by {@link #setRequestUrl}.
   */
  public static RequestUrl getRequestUrl(HttpServletRequest req) {
    return RequestUrl.fromBytes((byte[]) req.getAttribute(KEY_REQUEST_URL));
  }

  /**
   * <p>Signalizes that the current servlet contains the
   * content prepared by the portlet with the given id.</p>
   */
  public static void setPortletId(HttpServletRequest req, PortletId id) {
    req.setAttribute(KEY_PORTLET_ID, id.asString());
  }

  /**
   * <p>Returns the portlet ID set by {@link #setPortletId}.</p>
   */
  public static PortletId getPortletId(HttpServletRequest req) {
    return PortletId.fromString((String) req.getAttribute(KEY_PORTLET_ID));
  }

  /**
   * <p>Removes the information about the current portlet id.</p>
   */
  public static void removePortletId(HttpServletRequest req) {
    req.removeAttribute(KEY_PORTLET_ID);
  }

  /**
   * Signalizes which render mode is currently used.
   */
  public static void setRenderMode(HttpServletRequest req, RenderMode mode) {
    req.setAttribute(KEY_RENDER_MODE, mode.asString());
  }

  /**
   * Returns the render mode set by {@link #setRenderMode}.
   */
  public static RenderMode getRenderMode(HttpServletRequest req) {
    return RenderMode.fromString((String) req.getAttribute(KEY_RENDER_MODE));
  }

  /**
   * Removes the information about the current render mode.
   */
  public static void removeRenderMode(HttpServletRequest req) {
    req.removeAttribute(KEY_RENDER_MODE);
  }

  /**
   * Sets the nested content.
   */
  public static void setNestedContent(HttpServletRequest req, String nestedContent) {
    req.setAttribute(KEY_NESTED_CONTENT, nestedContent);
  }

  /**
   * Returns the nested content set by {@link #setNestedContent}.
   */
  public static String getNestedContent(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_NESTED_CONTENT);
  }

  /**
   * Removes the nested content.
   */
  public static void removeNestedContent(HttpServletRequest req) {
    req.removeAttribute(KEY_NESTED_CONTENT);
  }

  /**
   * <p>Sets the language of the user as a request attribute.</p>
   */
  public static void setLanguage(HttpServletRequest req, String language) {
    req.setAttribute(KEY_LANGUAGE, language);
  }

  /**
   * <p>Get the language of the user.</p>
   *
   * @see #setLanguage(javax.servlet.http.HttpServletRequest, java.lang.String)
   */
  public static String getLanguage(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_LANGUAGE);
  }

  /**
   * <p>Removes the information about the current language set by {@link #setLanguage}.</p>
   */
  public static void removeLanguage(HttpServletRequest req) {
    req.removeAttribute(KEY_LANGUAGE);
  }

  /**
   * <p>Sets the pristine context path.</p>
   */
  public static void setPristineContextPath(HttpServletRequest req, String contextPath) {
    req.setAttribute(KEY_PRISTINE_CONTEXT_PATH, contextPath);
  }

  /**
   * <p>Returns the context path set by {@link #setPristineContextPath}.</p>
   */
  public static String getPristineContextPath(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_PRISTINE_CONTEXT_PATH);
  }

  /**
   * <p>Removes the information about the context path set by
   * {@link #setPristineContextPath}.</p>
   */
  public static void removePristineContextPath(HttpServletRequest req) {
    req.removeAttribute(KEY_PRISTINE_CONTEXT_PATH);
  }

  public static void setRequestId(HttpServletRequest req, String requestId) {
    req.setAttribute(KEY_REQUEST_ID, requestId);
  }

  public static String getRequestId(HttpServletRequest req) {
    String id = (String) req.getAttribute(KEY_REQUEST_ID);
    // Never returns null. "---" marks a request with no ID set, for example in log output.
    return id == null ? "---" : id;
  }

  /**
   * Returns the context path of the web application or "" if the web application is deployed to
   * the root. In case of an include, the value is taken from the
   * {@value #KEY_INCLUDE_CONTEXT_PATH} request attribute.
   *
   * @param req the HTTP servlet request
   * @return context path of the web application
   */
  public static String getContextPath(HttpServletRequest req) {
    // During an include, the container's include attribute takes precedence over the request's own
    // context path.
    String path = getIncludeContextPath(req);
    return path != null ? path : req.getContextPath();
  }

  /**
   * Returns any extra path information associated with the URL the client sent when it made this
   * request. In case of an include, the value is taken from the
   * {@value #KEY_INCLUDE_PATH_INFO} request attribute.
   *
   * @param req the HTTP servlet request
   * @return extra path information associated with the URL the client sent when it made this request
   */
  public static String getPathInfo(HttpServletRequest req) {
    // As with the context path, the include attribute wins when it is present.
    String info = getIncludePathInfo(req);
    return info != null ? info : req.getPathInfo();
  }

  /**
   * @param req the HTTP servlet request
   * @return the value of the {@value #KEY_INCLUDE_REQUEST_URI} request attribute
   *
   * @see #KEY_INCLUDE_REQUEST_URI
   */
  public static String getIncludeRequestUri(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_INCLUDE_REQUEST_URI);
  }

  /**
   * @param req the HTTP servlet request
   * @return the value of the {@value #KEY_INCLUDE_CONTEXT_PATH} request attribute
   *
   * @see #KEY_INCLUDE_CONTEXT_PATH
   */
  public static String getIncludeContextPath(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_INCLUDE_CONTEXT_PATH);
  }

  /**
   * @param req the HTTP servlet request
   * @return the value of the {@value #KEY_INCLUDE_SERVLET_PATH} request attribute
   *
   * @see #KEY_INCLUDE_SERVLET_PATH
   */
  public static String getIncludeServletPath(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_INCLUDE_SERVLET_PATH);
  }

  /**
   * @param req the HTTP servlet request
   * @return the value of the {@value #KEY_INCLUDE_PATH_INFO} request attribute
   *
   * @see #KEY_INCLUDE_PATH_INFO
   */
  public static String getIncludePathInfo(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_INCLUDE_PATH_INFO);
  }

  /**
   * @param req the HTTP servlet request
   * @return the value of the {@value #KEY_INCLUDE_QUERY_STRING} request attribute
   *
   * @see #KEY_INCLUDE_QUERY_STRING
   */
  public static String getIncludeQueryString(HttpServletRequest req) {
    return (String) req.getAttribute(KEY_INCLUDE_QUERY_STRING);
  }

  private static VelocityContext createVelocityContext() {
    VelocityContext context = null;
    // TOOL_CONFIGURATION is looked up once when the class loads. Without a toolbox file, only the
    // built-in "html" tool and the "$" escape are available.
    if (TOOL_CONFIGURATION != null) {
      ToolManager m = new ToolManager();
      m.configure(TOOL_CONFIGURATION);
      context = new VelocityContext(m.createContext());
    } else {
      context = new VelocityContext();  // fallback when no toolbox configuration was found
      context.put("html", new HtmlTool());
      context.put("__dollar__", "$");
    }
    // These entries are added after the toolbox context is built, so they replace any toolbox
    // entries with the same keys. Templates can always use $__hash__ to write a literal "#".
    context.put("__hash__", "#");
    context.put("__null__", null);
    return context;
  }

  /**
   * @param request the portlet request
   * @return a prepared Velocity Context
   */
  private static VelocityContext createVelocityContext(PortletRequest request) {
    // Entries put here replace same-named entries from the base context or toolbox, such as "user"
    // or "locale".
    VelocityContext context = RequestUtil.createVelocityContext();

    Locale locale = request.getLocale();
    context.put("calendar", new CalendarTool(locale));
    // The request must be the portal's own PmPortletRequest, or this cast throws a
    // ClassCastException. The request also needs a portlet session.
    context.put("user", new UserTool(((PmPortletRequest) request).getServletRequest(),
        getUserInfo(request),
        Factory.getAuthorizationManager(request.getPortletSession().getPortletContext())));
    context.put("resource", new ResourceTool(request));
    // Throws an IllegalStateException if no portal URL was stored on the request.
    context.put("document", new DocumentTool(RequestUtil.getPortalUrl(request)));
    context.put("locale", locale);

    return context;
  }

  /**
   * @param request the render request
   * @return a prepared Velocity Context
   */
  public static VelocityContext createVelocityContext(RenderRequest request) {
    // Adds "nested" on top of the portlet context. The request must be a PmRenderRequest.
    VelocityContext context = createVelocityContext((PortletRequest) request);

    Map<String,Object> nested = new HashMap<String,Object>();
    nested.put("content", ((PmRenderRequest) request).getNestedContent());
    nested.put("properties", PortletUtil.parseNestedContent((PmRenderRequest) request));
    context.put("nested", nested);

    return context;
  }

  /**
   * @param request the render request
   * @return a prepared Velocity Context
   */
  public static VelocityContext createVelocityContext(RenderRequest request, RenderResponse response,
      ResourceBundle resourceBundle) {
    // "text" and "namespace" are added last, so they replace any earlier entries with those keys.
    VelocityContext context = createVelocityContext(request);

    context.put("text", new TextTool(resourceBundle));
    context.put("namespace", response.getNamespace());

    return context;
  }

  /**
   * @param request the request
   * @return a prepared Velocity Context
   */
  public static VelocityContext createVelocityContext(HttpServletRequest request,
        HttpServletResponse response, AuthorizationManager authManager, PortalUrl url,
        PortletContainer container) {
    // Has no calendar, resource or nested entries. The user tool gets no user-info map here.
    VelocityContext context = RequestUtil.createVelocityContext();
    context.put("user", new UserTool(request, null, authManager));
    context.put("document", new DocumentTool(url));
    context.put("portlet", new PortletTool(request, response, container));

    // "error" is present only when the request carries an HttpError, so templates have to allow
    // for it being missing.
    HttpError error = HttpError.extractFrom(request);
    if (error != null) context.put("error", new ErrorTool(error));

    // The locale is picked by the host context from the locales the client sent, in order of
    // preference. The request's default locale is not used directly.
    Locale locale = url.getHostContext().getValidLocale(Collections.list(request.getLocales()));
    context.put("locale", locale);

    return context;
  }

  /**
   * A missing attribute is turned into an IllegalStateException here, so both getPortalUrl
   * overloads fail the same way.
   */
  private static PortalUrl deserializePortalUrl(byte[] bytes) {
    if (bytes == null) {
      throw new IllegalStateException("portal url has not been set");
    }
    return (PortalUrl) Util.asObject(bytes);
  }

  /**
   * <p>Gets the context prefix to be used within one application: the application name without
   * a leading "PM-", with its trailing lowercase letters replaced by "-".</p>
   */
  public static String getContextPrefix(ServletContext context) {
    // The prefix comes from the last name of the application's real path on disk, not from the URL
    // context path.
    String name = new Path(context.getRealPath("/")).getName();
    // Only an exact, case-sensitive "PM-" at the start is stripped; the name is otherwise left as
    // it is.
    if (name.startsWith("PM-")) name = name.substring("PM-".length());
    // Example: a directory named "PM-Newsroom" becomes "Newsroom", then "N-", because every
    // trailing lowercase letter is replaced. A name with no trailing lowercase letters still
    // matches the empty string at the end, so "ABC" becomes "ABC-".
    return name.replaceFirst("[a-z]*$", "-");
  }

  /**
   * Returns the MIME type of the specified file, or <code>application/octet-stream</code> if
   * the MIME type is not known.
   *
   * @param context The servlet context
   * @param file Name of the file
   * @return The MIME type of the specified file
   */
  public static String getMimeType(ServletContext context, String file) {
    // Lookup order: the servlet container's mapping first, then the JavaBeans Activation default
    // FileTypeMap, and finally application/octet-stream. Never returns null.
    String mime = context.getMimeType(file);
    if (mime == null) {
      mime = FileTypeMap.getDefaultFileTypeMap().getContentType(file);
    }
    return (mime == null) ? "application/octet-stream" : mime;
  }

  private static class PmPrincipal implements UserPrincipal {

    private final User _user;

    PmPrincipal(User user) {
      _user = user;
    }

    @Override
    public String getName() {
      // getName and toString both return the login, so they are consistent with each other.
      return _user.getLogin();
    }

    @Override
    public User getUser() {
      return _user;
    }

    @Override
    public String toString() {
      return _user.getLogin();
    }

    @Override
    public int hashCode() {
      return _user.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      // The class check is exact, so a subclass or another UserPrincipal holding the same user
      // never compares equal.
      if (o == null) return false;
      return ((o.getClass() == PmPrincipal.class)
            && ((PmPrincipal) o)._user.equals(_user));
    }
  }

  private static final String LOCALE_KEY = "locale";
  /**
   * A null result selects the fallback branch in createVelocityContext.
   */
  private static final FactoryConfiguration TOOL_CONFIGURATION =
        ConfigurationUtils.find("/WEB-INF/pm-velocity-toolbox.xml");
}
