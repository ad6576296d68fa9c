/*
 * Flow action that registers a new user from the flow's first form and then mails them a message
 * rendered from a Velocity template. execute reads the login, real name, email and password text
 * fields and the "groups" boolean field. It creates the user, sets attributes and permissions,
 * hands the user to updateUser, and only then sends the email. Each failure maps to a flow
 * outcome: a duplicate login throws ActionFailedException, mail or portal errors return error
 * results, and template errors become PortletException.
 */
package com.belbelio.playland;

import com.belbelio.libs.web.form.BooleanField;
import com.belbelio.libs.web.form.TextField;
import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.doc.UserTool;
import com.belbelio.pm.user.MutableUser;
import com.belbelio.pm.user.MutableUserManager;
import com.belbelio.pm.user.User;
import com.belbelio.pm.user.UserExistsException;
import com.belbelio.pm.util.Email;
import com.belbelio.portlet.flow.Action;
import com.belbelio.portlet.flow.ActionFailedException;
import com.belbelio.portlet.flow.Flow;
import com.belbelio.portlet.flow.Result;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.portlet.ActionRequest;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

public class CreateUserAction implements Action {
	public Result execute(Flow flow, ActionRequest request) throws PortletException,
	ActionFailedException {
		PortletContext context = request.getPortletSession().getPortletContext();
		try {
			MutableUserManager userManager = getMutableUserManager(context);
			// The new user's attributes and permissions are all set on the object before it is
			// passed to updateUser in a single call.
			MutableUser user = userManager.createUser(getLogin(flow), null);
			user.setAttribute("realName", getRealName(flow));
			user.setAttribute("email", getEmail(flow));
			user.setAttribute("password", getPassword(flow));
			user.setPermissions(getPermissions(flow));
			userManager.updateUser(user);
			// The email goes out after updateUser, so the receiver address can use the realName
			// and email attributes just set.
			sendPasswordEmail(context, user);
			return new Result("messageDone");
		} catch (IllegalArgumentException e) {
			// Login exists
			throw new ActionFailedException("errorDuplicateLogin");
		} catch (UserExistsException e) {
			// Both IllegalArgumentException and UserExistsException end as the same
			// errorDuplicateLogin failure, so any IllegalArgumentException raised in the try block
			// is reported as a duplicate login too.
			throw new ActionFailedException("errorDuplicateLogin");
		} catch (MessagingException e) {
			// A send failure happens after updateUser has run, so the user stays updated while the
			// flow shows errorCannotSend.
			return new Result("errorCannotSend");
		} catch (PortalException e) {
			return new Result("errorCannotSave");
		} catch (VelocityException e) {
			throw new PortletException(e);
		}
	}

	private void sendPasswordEmail(PortletContext context, User user) throws MessagingException, VelocityException {
		VelocityContext data = new VelocityContext();
		data.put("user", new UserTool(user));
		// Exactly one receiver, built from the user's realName and email attributes; the sender
		// comes from the playlandConfig bean.
		Email email = new Email(getEmailSender(context), new InternetAddress[]{getEmailReceiver(user)}, "Registrierung f\u00fcr Mein Beispielportal");
		email.setVelocityContext(data);
		email.setTextTemplate(Factory.getTemplateEngine(context).getInternalTemplate("flow/register/email.vm"));
		email.send();
	}

	private InternetAddress getEmailSender(PortletContext context) throws AddressException {
		return getPlaylandConfig(context).getEmailSender();
	}

	private PlaylandConfig getPlaylandConfig(PortletContext context) {
		return (PlaylandConfig) Factory.getBean(context, "playlandConfig");
	}

	private InternetAddress getEmailReceiver(User user) throws AddressException {
		return Email.createAddress(
			(String) user.getAttribute("realName"),
			(String) user.getAttribute("email"));
	}

	private String getLogin(Flow flow) {
		return getTextField(flow, "login").getValue();
	}

	private String getPassword(Flow flow) {
		return getTextField(flow, "password").getValue();
	}

	private String getEmail(Flow flow) {
		return getTextField(flow, "email").getValue();
	}

	private String getRealName(Flow flow) {
		return getTextField(flow, "realName").getValue();
	}

	private TextField getTextField(Flow flow, String key) {
		// Precondition: each key used here must exist in the first form's field map and hold a
		// TextField. A missing key gives null from the map, and the getValue call then throws
		// outside the caught exceptions.
		return (TextField) getFields(flow).get(key);
	}

	/**
	 * Always contains "live_standard"; "live_premium" is added when "groups" is selected, e.g.
	 * selected gives {live_standard, live_premium} and unselected gives {live_standard}.
	 */
	private Set getPermissions(Flow flow) {
		Set result = new HashSet();
		result.add("live_standard");
		if (isPremiumUser(flow)) {
			result.add("live_premium");
		}
		return result;
	}

	private boolean isPremiumUser(Flow flow) {
		return getBooleanField(flow, "groups").isSelected();
	}

	private BooleanField getBooleanField(Flow flow, String key) {
		return (BooleanField) getFields(flow).get(key);
	}

	private Map getFields(Flow flow) {
		// Only the form at index 0 is consulted, for text and boolean fields alike.
		return flow.getForm(0).getFieldMap();
	}

	private MutableUserManager getMutableUserManager(PortletContext context) {
		return (MutableUserManager) Factory.getUserManager(context);
	}
}
