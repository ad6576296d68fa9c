/*
 * Lets a user request an email sent to the address stored for their account. processAction reads
 * the submitted login, resolves a user either by login name or, when the value contains '@', by a
 * unique match on the configured email attribute, then fills the email template and sends it. The
 * outcome is kept in the instance fields _sent and _error, which prepareContext hands to the
 * request template on the next render. cleanupContext removes the dialog after a successful send
 * has been rendered. The submitted value is passed back as a render parameter so the form can show
 * it again.
 */
package com.belbelio.playland;

import com.belbelio.libs.pm.TextTool;
import com.belbelio.libs.web.form.FormException;
import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.dialog.InstanceDialog;
import com.belbelio.pm.doc.UserTool;
import com.belbelio.pm.user.User;
import com.belbelio.pm.user.UserManager;
import com.belbelio.pm.util.Email;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

/**
 * Lässt einen Benutzer sein Passwort anfordern.
 */
public class PasswordDialog extends InstanceDialog {
  /** Name des Init-Parameters, das den Namen des Email-Attributs repräsentiert. */
  public static final String INIT_PARAM_EMAIL_ATTRIBUTE = "emailAttribute";

  /** Optional: Name des Init-Parameters, das den Namen des Passwort-Attributs repräsentiert. */
  public static final String INIT_PARAM_PASSWORD_ATTRIBUTE = "passwordAttribute";

  /**
   * Carries either a login name or an email address; the same name is used as the template context
   * key for redisplay.
   */
  private static final String PARAM_LOGIN = "login";

  /**
   * Message keys wrapped in FormException; prepareContext exposes the key as "error".
   */
  private static final String NOT_FOUND = "errorNotFound";

  private static final String CANNOT_SEND = "errorCannotSend";


  private static Log _log = LogFactory.getLog(PasswordDialog.class);

  /** ist das Passwort verschickt worden? */
  private boolean _sent = false;

  /** {@link FormException} über die zuletzt geschehene Ereignis */
  private FormException _error = null;

  public PasswordDialog(final TemplateEngine engine, final PortletConfig config) {
    super(engine, config);
  }

  protected void prepareContext(
    final RenderRequest request, final RenderResponse response, final VelocityContext context)
      throws PortletException, IOException {
    context.put("action", response.createActionURL());
    context.put(PARAM_LOGIN, request.getParameter(PARAM_LOGIN));
    // Both values live on the dialog instance, so each render shows the outcome of the most recent
    // action on it.
    context.put("sent", _sent);
    if (_error != null) {
      context.put("error", _error.getKey());
    }
  }

  protected void cleanupContext(
    final RenderRequest request, final RenderResponse response, final VelocityContext context)
      throws PortletException {
    if (_sent) {
      _log.debug("finished");
      // Removal happens only after the context has been prepared, so the template still renders
      // the sent state once.
      removeCurrent(request);
    }
  }

  public void processAction(
    final ActionRequest request, final ActionResponse response)
      throws PortletException, IOException {
    // Cleared first so an error from an earlier submission does not survive a later successful
    // one.
    _error = null;
    String login = request.getParameter(PARAM_LOGIN);
    _log.debug("password requested for: " + login);

    User user = determineUser(login);
    if (user != null) {
      try {
        sendEmail(request, user);
        _sent = true;
      }
      catch (PortalException e) {
        // A mail failure becomes a form error for the user, while a template failure is rethrown
        // and aborts the action.
        _error = new FormException(CANNOT_SEND);
      }
      catch (VelocityException e) {
        throw new PortletException(e);
      }
    }
    else {
      _error = new FormException(NOT_FOUND);
    }
    // The render request has no access to action parameters, so the login is copied over for
    // prepareContext to read.
    response.setRenderParameter(PARAM_LOGIN, login);
  }

  private void sendEmail(final PortletRequest request, final User user)
      throws PortalException, VelocityException, IOException {
    try {
      TextTool textTool = new TextTool(getResourceBundle(request));

      // The email attribute named by the init parameter is the same one determineUser searches on.
      String address = (String) user.getAttribute(getEmailAttribute());
      Email email = new Email(getEmailSender(request),
                              new InternetAddress[]{
                                Email.createAddress(null, address)
                              },
                              textTool.get("emailSubject"));

      VelocityContext data = new VelocityContext();
      data.put("user", new UserTool(user));
      data.put("text", textTool);
      email.setVelocityContext(data);
      email.setTextTemplate(getInternalTemplate(request, getEmailTemplateName()));

      email.send();
    }
    catch (MessagingException e) {
      throw new PortalException("cannot send email", e);
    }
  }

  private InternetAddress getEmailSender(
      final PortletRequest request)throws AddressException {
    String name = request.getPreferences().getValue("emailSenderName", null);
    // The sender name may be null; the address falls back to postmaster@localhost when the
    // preference is unset.
    String address = request.getPreferences().getValue("emailSenderAddress", "postmaster@localhost");
    return Email.createAddress(name, address);
  }

  protected String getTemplateName() {
    return "request.vm";
  }

  private String getEmailTemplateName() {
    return "email.vm";
  }

  private User determineUser(String login) {
    User user;
    try {
      UserManager manager = Factory.getUserManager(getPortletContext());
      // A value without '@' is taken as a login name; any value containing '@' is treated as an
      // email address.
      if (login.indexOf('@') < 0) {
        _log.debug("login: " + login);
        user = manager.fetchUser(login);
      }
      else {
        _log.debug("email: " + login);
        Set users = manager.fetchUsers(Collections.singletonMap(getEmailAttribute(), login));
        // No match or several matches both give null, so a shared address yields the not-found
        // error instead of an arbitrary user.
        if (users == null || users.size() != 1) {
          user = null;
        }
        else {
          user = (User) users.iterator().next();
        }
      }
    }
    catch (PortalException e) {
      // Lookup failures are logged and handled like an unknown user, which leads to NOT_FOUND.
      _log.warn("user not found", e);
      user = null;
    }
    return user;
  }

  private String getEmailAttribute() {
    return getInitParam(INIT_PARAM_EMAIL_ATTRIBUTE);
  }

  private String getInitParam(final String key) {
    return getPortletConfig().getInitParameter(key);
  }

  protected String getRootDirectory() {
    return "password";
  }
}
