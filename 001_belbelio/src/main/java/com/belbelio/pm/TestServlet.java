/*
 * Renders a test page for selected portlets in two steps. A GET with portletName parameters is
 * redirected to the same URI, with each name prefixed by "/" and hex-encoded as one path segment.
 * A GET with path info decodes those segments back into names and merges them, together with a
 * PortletTool bound to the portlet container, into the testPage.vm template. A request with
 * neither throws ServletException.
 */
package com.belbelio.pm;

import com.belbelio.libs.codec.HexCodec;
import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.portlet.PortletTool;
import com.belbelio.pm.util.HttpResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

public class TestServlet extends AbstractPortalServlet {
    private static final String TEMPLATE_TEST_PAGE = "testPage.vm";
    private static final String PARAM_PORTLET_NAME = "portletName";

    private static Logger _log = Logger.getLogger(TestServlet.class);

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        _log.debug("path info: " + req.getPathInfo());
        _log.debug("query string: " + req.getQueryString());
        // Path info is checked first, so a redirected URL is rendered even if it still carries
        // portletName parameters.
        if (req.getPathInfo() != null) {
            displayPortlets(req, res);
        }
        else if (req.getParameter(PARAM_PORTLET_NAME) != null) {
            redirectRequest(req, res);
        }
        else {
            throw new ServletException("no portlets specified");
        }
    }

    /**
     * ServletException is rethrown as is, to avoid wrapping it twice, while every other failure
     * from response setup, the template or merging is wrapped.
     */
    private void displayPortlets(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        try {
            HttpResponse response =
                new HttpResponse(res, getOutputEncoding());
            response.setContentTypeHtml();
            PrintWriter out = response.getWriterInternal();
            VelocityContext context = createVelocityContext(req, response);
            getTestPageTemplate().merge(context, out);
            out.flush();
        }
        catch (ServletException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private void redirectRequest(HttpServletRequest req,
            HttpServletResponse res) throws IOException {
        // Not null here, because doGet only calls this method after seeing the parameter.
        String[] names = req.getParameterValues(PARAM_PORTLET_NAME);

        StringBuffer url = new StringBuffer(req.getRequestURI());
        for (int i = 0; i < names.length; i++) {
            // The "/" is encoded into the segment, so for "foo" the hex of "/foo" is appended, and
            // decodePathInfo later yields "/foo", not "foo".
            String name = "/" + names[i];
            url.append("/" + HexCodec.encode(name));
        }

        // encodeRedirectURL lets the servlet container add a session id to the target when it
        // needs one.
        String target = res.encodeRedirectURL(url.toString());
        _log.debug("redirecting to: " + target);
        HttpUtil.sendRedirect(res, target);
    }

    private VelocityContext createVelocityContext(HttpServletRequest req,
            HttpServletResponse res) throws ServletException {
        VelocityContext context = new VelocityContext();
        context.put("portletNames", decodePathInfo(req));
        context.put("portlet", new PortletTool(req, res, getPortletContainer()));
        return context;
    }

    private List decodePathInfo(HttpServletRequest request)
            throws ServletException {
        try {
            List result = new ArrayList();
            String pathInfo = request.getPathInfo();
            // StringTokenizer skips empty tokens, so repeated or trailing slashes add no empty
            // names, and a path info of "/" yields an empty list.
            StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");
            while (tokenizer.hasMoreTokens()) {
                String portletName = HexCodec.decode(tokenizer.nextToken());
                result.add(portletName);
            }
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new ServletException("malformed url", e);
        }
    }

    /**
     * Looked up through the template engine's internal templates on every render.
     */
    private Template getTestPageTemplate() throws VelocityException {
        return getTemplateEngine().getInternalTemplate(TEMPLATE_TEST_PAGE);
    }
}
