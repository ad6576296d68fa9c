/*
 * Renders documents as Velocity templates for ContentServlet. writeDocument checks the license,
 * sets the content type from the path's file name and loads the template. It then merges the
 * template into the response writer, using a context built from the request, the authorization
 * manager and the portlet container.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;

public class DynamicContentServlet extends ContentServlet {

	// === private class members ============================================ //

	private static Logger _log = Logger.getLogger(DynamicContentServlet.class);

	// === instance ========================================================= //

	// -- protected ------------------------------------------------------- //

	protected void writeDocument(HttpServletRequest request, HttpResponse res, PortalUrl url)
			throws DocumentNotFoundException, PortalException, InvalidLicenseException {
		// The license check is skipped only when the request carries an HttpError with a
		// throwable, so error pages still render.
		assertValidLicense(request);

		Path path = url.getInternalPath();
		res.setContentType(RequestUtil.getMimeType(getServletContext(), path.getName()));

		// Loading happens before the writer is obtained, so a missing template raises
		// DocumentNotFoundException before anything is written.
		Template template = getTemplate(path);

		PrintWriter out = res.getWriterInternal();

		// -- template processing

		VelocityContext context = RequestUtil.createVelocityContext(request, res, Factory.getAuthorizationManager(getServletContext()), url, getPortletContainer());

		try {
			template.merge(context, out);
			_log.debug("[200] ok: " + path);
		} catch (Throwable e) {
			throw new PortalException("cannot process template: " + path, e);
		} finally {
			// The writer is closed whether the merge succeeds or fails.
			out.close();
		}
	}

	// -- private --------------------------------------------------------- //

	// --- request handling

	private void assertValidLicense(HttpServletRequest request) throws InvalidLicenseException {
		HttpError error = HttpError.extractFrom(request);
		if (error == null || error.getThrowable() == null) {
			Factory.assertValidLicense(getServletContext());
		}
	}

	private Template getTemplate(Path path) throws DocumentNotFoundException, PortalException {
		try {
			return getTemplateEngine().getTemplate(path.asString());
		} catch (ResourceNotFoundException e) {
			throw new DocumentNotFoundException(path.asString(), e);
		} catch (VelocityException e) {
			throw new PortalException("cannot load template: " + path, e);
		}
	}

}
