/*
 * Renders each request path as a Velocity template, with the output of the downstream chain
 * embedded in it. doHttpFilter redirects directory URLs to the configured index file. Otherwise
 * handleRequest maps the path, sets the content type and chooses error or normal handling by
 * whether the request carries an HttpError. Both routes reach writeDocument, which checks the
 * license, loads the template and runs the chain into a BufferedResponse. Unless the chain
 * redirected, writeDocument then merges the template with the captured output as "servletOutput".
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.AbstractPortalFilter;
import com.belbelio.pm.Factory;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.TemplateEngine;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;

public class DynamicContentFilter extends AbstractPortalFilter {

	private static Logger _log = Logger.getLogger(DynamicContentFilter.class);

	protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Applies only when the init parameter is set; e.g. "/docs/" with "index.html" redirects
		// to "/docs/index.html" and nothing else runs for that request.
		if (getIndexFileName() != null && req.getRequestURI().endsWith("/")) {
			// map path value to path+filename: /foo/ -> /foo/index.html
			String url = req.getRequestURI() + getIndexFileName();
			HttpUtil.sendRedirect(res, url);
		} else {
			handleRequest(req, res, chain);
		}
	}

	private void handleRequest(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpResponse response = new HttpResponse(res, getOutputEncoding(), null);

		PortalUrl url = new PortalUrl(getHostConfig(), req);

		// A path inside an "_app" element is collapsed to that element's index.html, and the URL
		// is rebuilt so writeDocument sees the mapped path.
		Path path = getAppPath(url.getInternalPath());
		_log.debug("document path: " + path);
		url = new PortalUrl(url, path);

		response.setContentType(RequestUtil.getMimeType(getServletContext(), path.getName()));
		_log.debug("content type: " + response.getContentType());

		if (isErrorRequest(req)) {
			handleErrorRequest(req, response, chain, url);
		} else {
			handleDocumentRequest(req, response, chain, url);
		}
	}

	private void handleDocumentRequest(HttpServletRequest req, HttpResponse res, FilterChain chain, PortalUrl url) throws IOException, ServletException {
		// DocumentNotFoundException comes from getTemplate and becomes a 404; ServletException
		// passes through unchanged, and every other failure, including a license error, is wrapped
		// in a PortalException.
		try {
			writeDocument(req, res, chain, url);
		} catch (DocumentNotFoundException e) {
			_log.warn("[404] not found: " + url.getInternalPath());
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (InvalidLicenseException e) {
			throw new PortalException("invalid or missing license", e);
		} catch (ServletException e) {
			throw e;
		} catch (Throwable e) {
			throw new PortalException(e);
		}
	}

	private void handleErrorRequest(HttpServletRequest req, HttpResponse res, FilterChain chain, PortalUrl url) {
		// The original error is logged once here; the error page itself is rendered through the
		// same writeDocument path as a normal document.
		Throwable error = getThrowable(req);
		if (error != null) {
			_log.error("[500] internal server error", error);
		}
		try {
			writeDocument(req, res, chain, url);
		} catch (Throwable e) {
			_log.error("cannot render error page", e);

			// -- special handling of recursive error rendering

			// there's not much we can do in this case
			// if we try to render an error page again, we'll get another error, recursion...

			PrintWriter out = res.getWriterInternal();
			out.println("<h1>500</h1>");
			out.println("<h2>Internal Server Error</h2>");
			// The stack trace is escaped so markup characters in exception messages print as text
			// inside the pre block.
			out.println("<pre>" + escapeHtml(Util.getStackTrace(e)) + "</pre>");
			out.flush();
		}
	}

	private void writeDocument(HttpServletRequest request, HttpResponse res, FilterChain chain, PortalUrl url) throws ServletException, PortalException, InvalidLicenseException, IOException {
		// Runs first, so an invalid license stops the request before the template or the chain is
		// touched.
		assertValidLicense(request);

		Path path = url.getInternalPath();

		// The template is loaded before the chain runs, so a missing document raises
		// DocumentNotFoundException without invoking any downstream filter or servlet.
		Template template = getTemplate(path);
		BufferedResponse response = new BufferedResponse(res);
		// Downstream output goes into the buffer instead of the client; a redirect issued there is
		// recorded and suppresses template rendering.
		chain.doFilter(request, response);

		if (!response.isRedirected()) {
			PrintWriter out = res.getWriterInternal();
			VelocityContext context = RequestUtil.createVelocityContext(request, res, Factory.getAuthorizationManager(getServletContext()), url, Factory.getPortletContainer(getServletContext()));
			context.put("servletOutput", response.getServletOutput());

			try {
				template.merge(context, out);
				_log.debug("[200] ok: " + path);
				// The writer is closed only after a successful merge, so that the error page
				// handling can still write to it when merge fails.
				out.close();
			} catch (Throwable e) {
				throw new PortalException("cannot process template: " + path, e);
			}
		}
	}

	private void assertValidLicense(HttpServletRequest request) throws InvalidLicenseException {
		// Requests carrying a throwable skip the check, so an error page can still render when the
		// license is invalid.
		if (getThrowable(request) == null) {
			Factory.assertValidLicense(getServletContext());
		}
	}

	private Template getTemplate(Path path) throws DocumentNotFoundException, PortalException {
		try {
			return ((TemplateEngine) Factory.getBean(getServletContext(), TemplateEngine.class)).getTemplate(path.asString());
		} catch (ResourceNotFoundException e) {
			throw new DocumentNotFoundException(path.asString(), e);
		} catch (VelocityException e) {
			throw new PortalException("cannot load template: " + path, e);
		}
	}

	private boolean isErrorRequest(HttpServletRequest req) {
		return HttpError.extractFrom(req) != null;
	}

	private static Throwable getThrowable(HttpServletRequest req) {
		// Returns null both when the request has no HttpError and when the error has no throwable.
		HttpError error = HttpError.extractFrom(req);
		return error == null ? null : error.getThrowable();
	}

	/**
	 * The index file name from the filter's init parameter "indexFileName"; without it "/"
	 * requests are not redirected.
	 */
	private String getIndexFileName() {
		return getFilterConfig().getInitParameter("indexFileName");
	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Five characters are replaced; e.g. "<a href='x'>" becomes "&lt;a
			// href=&#39;x&#39;&gt;".
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected static Path getAppPath(Path path) {
		// The first element ending in "_app" wins, and the count passed is the number of elements
		// after it. E.g. "/a/b_app/c/d" has length 4, a match at i=1 and count 2, giving
		// "/a/b_app/index.html". Without a match the path is returned unchanged.
		for (int i = 0; i < path.getLength(); i++) {
			String element = path.getElement(i);
			if (element.endsWith("_app")) {
				Path parent = path.removeLastElements(path.getLength() - 1 - i);
				return parent.getChild("index.html");
			}
		}
		return path;
	}

	/**
	 * Captures the chain's character output in memory and records whether a redirect was
	 * requested, while status and headers still reach the wrapped response.
	 */
	private static class BufferedResponse extends HttpServletResponseWrapper {

		private StringWriter _stringWriter;

		private PrintWriter _printWriter;

		private boolean _isRedirected;

		public BufferedResponse(HttpServletResponse httpServletResponse) {
			super(httpServletResponse);
			_stringWriter = new StringWriter();
			_printWriter = new PrintWriter(_stringWriter);
			_isRedirected = false;
		}

		public PrintWriter getWriter() throws IOException {
			return _printWriter;
		}

		public ServletOutputStream getOutputStream() throws IOException {
			// Only writer-based output can be captured, so byte-stream access fails immediately.
			throw new UnsupportedOperationException();
		}

		public void sendRedirect(String location) throws IOException {
			_isRedirected = true;
			super.sendRedirect(location);
		}

		public void setStatus(int code) {
			// Only 302 counts as a redirect here; any other code is passed on without setting the
			// flag.
			if (code == HttpServletResponse.SC_MOVED_TEMPORARILY) {
				_isRedirected = true;
			}
			super.setStatus(code);
		}

		public void setStatus(int code, String message) {
			if (code == HttpServletResponse.SC_MOVED_TEMPORARILY) {
				_isRedirected = true;
			}
			super.setStatus(code, message);
		}

		public boolean isRedirected() {
			return _isRedirected;
		}

		public String getServletOutput() {
			// Flushing first makes characters still held in the PrintWriter appear in the returned
			// string.
			_printWriter.flush();
			return _stringWriter.toString();
		}

	}

}
