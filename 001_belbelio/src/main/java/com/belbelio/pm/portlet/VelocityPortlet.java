/*
 * Base class for portlets that render one Velocity template per portlet mode. render builds a
 * VelocityContext from the request, the response and the resource bundle, then adds the configured
 * beans. The VIEW, EDIT or HELP prepare hook fills the context before the template at internal
 * resource dir + template path + template name is merged into the response. processAction routes
 * VIEW, EDIT and HELP to the matching action hook. Both entry points are final, so subclasses can
 * change behaviour only through the hooks and the path, name and bundle methods.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.util.Util;
import com.belbelio.pm.Factory;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.dialog.TemplatePortlet;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;

/**
 * Portlet implementation based upon the velocity template engine.
 */
public abstract class VelocityPortlet extends AbstractPortlet {
	
	/**
	 * Other modes skip the prepare hooks, but their template is still merged. Only IOExceptions
	 * from preparing the context are wrapped; renderTemplate runs outside the try, so its
	 * IOException propagates unwrapped.
	 */
	public final void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {		
		VelocityContext context;
		try {
			context = RequestUtil.createVelocityContext(
					request,
					response,
					getTemplateResourceBundle(request));
			// Runs before the mode hook, so hooks see the propagated beans and can replace them.
			TemplatePortlet.propagateBeans(getPortletConfig(), context);
			PortletMode mode = request.getPortletMode();
			if (PortletMode.VIEW.equals(mode)) {
				prepareView(request, response, context);
			}
			else if (PortletMode.EDIT.equals(mode)) {
				prepareEdit(request, response, context);
			}
			else if (PortletMode.HELP.equals(mode)) {
				prepareHelp(request, response, context);
			}
		}
		catch (IOException e) {
			throw new PortletException("Cannot prepare context", e);
		}
		renderTemplate(request, response, context);
	}
	
	/**
	 * Exceptions from the hooks pass through unwrapped, and other modes do nothing.
	 */
	public final void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		PortletMode mode = request.getPortletMode();
		if (PortletMode.VIEW.equals(mode)) {
			processActionView(request, response);
		}
		else if (PortletMode.EDIT.equals(mode)) {
			processActionEdit(request, response);
		}
		else if (PortletMode.HELP.equals(mode)) {
			processActionHelp(request, response);
		}
	}

	/** 
	 * Does nothing; subclasses may override this method. 
	 */
	protected void prepareView(
			RenderRequest request, RenderResponse response, VelocityContext context) throws
			PortletException, IOException
	{
	}
	
	/** 
	 * Does nothing; subclasses may override this method. 
	 */
	protected void prepareEdit(
			RenderRequest request, RenderResponse response, VelocityContext context) throws
			PortletException, IOException
	{
	}

	/** 
	 * Does nothing; subclasses may override this method. 
	 */
	protected void prepareHelp(
			RenderRequest request, RenderResponse response, VelocityContext context) throws
			PortletException, IOException
	{
	}
	
	/** 
	 * Does nothing; subclasses may override this method. 
	 */
	protected void processActionView(ActionRequest request, ActionResponse response) throws PortletException, IOException {
	}

	/** 
	 * Does nothing; subclasses may override this method. 
	 */
	protected void processActionEdit(ActionRequest request, ActionResponse response) throws PortletException, IOException {
	}
	
	/** 
	 * Does nothing; subclasses may override this method. 
	 */
	protected void processActionHelp(ActionRequest request, ActionResponse response) throws PortletException, IOException {
	}

	private TemplateEngine getTemplateEngine() {
		return Factory.getTemplateEngine(getPortletContext());
	}

	/**
	 * A missing template becomes a PortletException that names the requested path.
	 */
	private Template getTemplate(RenderRequest request) throws VelocityException, PortletException {
		String templatePath = getTemplatePath(request);
		try {
			return getTemplate(templatePath);
		}
		catch (ResourceNotFoundException e) {
			throw new PortletException("velocity template not found:" + templatePath);
		}
	}

	/**
	 * The template name is appended directly, so the path from getInternalTemplatePath must end
	 * with its own separator; only a leading slash is added here.
	 */
	protected final String getTemplatePath(RenderRequest request) {
		String templatePath = getInternalTemplatePath(request);
		if (!templatePath.startsWith("/")) {
			templatePath = "/" + templatePath;
		}
		return templatePath + getTemplateName(request);
	}

	/**
	 * Overwrite this method, if a different resource bundle should be used
	 */
	protected ResourceBundle getTemplateResourceBundle(RenderRequest request) throws PortletException {
		return getPortletConfig().getResourceBundle(request.getLocale());
	}
	
	/**
	 * The cast requires the portlet context to be a PmPortletContext; any other context throws
	 * ClassCastException.
	 */
	private Template getTemplate(String templatePath) throws VelocityException {
		return getTemplateEngine().getTemplate(
			((PmPortletContext) getPortletContext()).getInternalResourceDir() +
			templatePath);
	}

	/** 
	 * The default implementation returns the package path of this portlet
	 * class. Subclasses may override this method to change the location of
	 * the template.
	 */
	protected String getInternalTemplatePath(RenderRequest request) {
		return Util.getPackagePath(getClass());
	}

	protected String getTemplateName(RenderRequest request) {
		// In VIEW mode, whose string form is "view", a class-name part Foo yields Foo_view.vm.
		return Util.getClassName(getClass()) + "_" + request.getPortletMode().toString() + ".vm";
	}
	
	private void renderTemplate(
			RenderRequest request, RenderResponse response, VelocityContext context) throws PortletException, IOException
	{
		try {
			// Set before getWriter, because the portlet API requires a content type before a
			// writer can be obtained.
			response.setContentType("text/html");
			Template template = getTemplate(request);
			template.merge(context, response.getWriter());
		}
		catch (PortletException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (MethodInvocationException e) {
			throw new PortletException(e.getMessage(), e.getWrappedThrowable());
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new PortletException(e);
		}
	}


}
