/*
 * Answers GET and POST alike by merging an internal Velocity template into an HTML response. The
 * template context holds resource, document and portlet tools built from the request and response,
 * the names of the local portlets, and the portlet selected by the path info. Any failure while
 * rendering is rethrown wrapped in a ServletException.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DocumentTool;
import com.belbelio.pm.doc.ResourceTool;
import com.belbelio.pm.portlet.LocalPortletContainer;
import com.belbelio.pm.portlet.PortletTool;
import com.belbelio.pm.util.HttpResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

/**
 * This servlet renders portletIndex.vm (based on current request) with the
 * names of the local portlets and the portlet selected by the path info.
 */
public class PortletIndexServlet extends AbstractPortalServlet {

	/**
	 * A classpath-relative path, loaded through the template engine's getInternalTemplate rather
	 * than as a user template.
	 */
	private static final String TEMPLATE_PORTLET_INDEX = "com/belbelio/pm/portletIndex.vm";

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doGet(req, res);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Built before the try block, so exceptions from PortalUrl reach the caller unwrapped.
		PortalUrl url = new PortalUrl(getHostConfig(), req);
		try {
			HttpResponse response = new HttpResponse(res, getOutputEncoding());
			response.setContentTypeHtml();
			VelocityContext context = createVelocityContext(req, response, url);
			// The writer comes from the HttpResponse wrapper, which was given the output encoding,
			// and is flushed after the merge so all output is written.
			PrintWriter out = response.getWriterInternal();
			getIndexTemplate().merge(context, out);
			out.flush();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private VelocityContext createVelocityContext(HttpServletRequest req,
			HttpServletResponse res, PortalUrl url) {
		VelocityContext context = new VelocityContext();
		context.put("resource", new ResourceTool(req));
		context.put("document", new DocumentTool(url, res));
		context.put("portlet", new PortletTool(req, res, getPortletContainer()));
		context.put("portletNames", getPortletNames());
		context.put("selected", getSelection(req));
		return context;
	}

	private List getPortletNames() {
		// Assumes the container is a LocalPortletContainer; any other type raises
		// ClassCastException, which doGet wraps in a ServletException.
		return ((LocalPortletContainer) getPortletContainer()).getPortletNames();
	}

    private String getSelection(HttpServletRequest req) {
        String info = req.getPathInfo();
        // Drops the leading slash, so path info "/calendar" selects "calendar" and "/" selects "";
        // a request with no path info selects nothing (null).
        return (info == null ? null : info.substring(1));
    }

    private Template getIndexTemplate() throws VelocityException {
		return getTemplateEngine().getInternalTemplate(TEMPLATE_PORTLET_INDEX);
	}
}
