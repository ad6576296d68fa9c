/*
 * Handles GET requests for a portlet test page in two steps. A request carrying portletName
 * parameters is redirected to its own URI with each name hex-encoded as a path segment. The
 * follow-up request's path info is decoded back into the name list. The template is then merged
 * with that list and a PortletTool built on the container from AbstractPortalServlet.
 */
package com.belbelio.pm.test;

import com.belbelio.libs.codec.HexCodec;
import com.belbelio.pm.AbstractPortalServlet;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

/**
 * A test servlet that renders the {@link #TEMPLATE_TEST_PAGE test page template}
 * for the portlets whose hex encoded names are given as extra path info. Without
 * path info, the request is redirected to such a path built from the
 * {@link #PARAM_PORTLET_NAME portlet name} parameters.
 */
public class TestServlet extends AbstractPortalServlet {

    private static final long serialVersionUID = 87925895771140595L;
    private static final String TEMPLATE_TEST_PAGE = "/WEB-INF/templates/testPage.vm";
    private static final String PARAM_PORTLET_NAME = "portletName";

    private static Log _log = LogFactory.getLog(TestServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
        IOException {

        _log.debug("path info: " + req.getPathInfo());
        _log.debug("query string: " + req.getQueryString());

        // Any path info, even a bare "/", goes to display. A bare "/" yields an empty name list.
        if (req.getPathInfo() != null) {
            displayPortlets(req, res);
        } else {
            if (req.getParameter(PARAM_PORTLET_NAME) == null) {
                throw new ServletException("no portlets specified");
            }
            redirectRequest(req, res);
        }
    }

    private void displayPortlets(HttpServletRequest req, HttpServletResponse res)
        throws ServletException {
        try {
            // The wrapper writes in the document manager's output encoding. The template is merged
            // into the wrapper's internal writer.
            HttpResponse response = new HttpResponse(res, getDocumentManager().getOutputEncoding(), null);
            response.setContentType("text/html");
            PrintWriter out = response.getWriterInternal();

            VelocityContext context = createVelocityContext(req, response);
            getTestPageTemplate().merge(context, out);
            out.flush();
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private void redirectRequest(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        String[] names = req.getParameterValues(PARAM_PORTLET_NAME);
        StringBuffer url = new StringBuffer(req.getRequestURI());

        for (int i = 0; i < names.length; i++) {
            // A "/" is prepended before encoding, so the decoded names start with "/". For
            // example, the parameter "foo" is encoded from "/foo". decodePathInfo splits on "/",
            // so each encoded name must fill exactly one path segment.
            String name = "/" + names[i];
            url.append("/" + HexCodec.encode(name));
        }

        // Lets the container add session information to the URL before the client is sent there.
        String target = res.encodeRedirectURL(url.toString());
        _log.debug("redirecting to: " + target);
        res.sendRedirect(target);
    }

    private VelocityContext createVelocityContext(HttpServletRequest req,
        HttpServletResponse res) throws ServletException {

        VelocityContext context = new VelocityContext();
        context.put("portletNames", decodePathInfo(req));
        context.put("portlet", new PortletTool(req, res, getPortletContainer()));
        return context;
    }

    private List<String> decodePathInfo(HttpServletRequest request) throws ServletException {

        try {
            List<String> result = new ArrayList<String>();
            
            String pathInfo = request.getPathInfo();

            // StringTokenizer skips empty tokens, so doubled or trailing slashes add no empty
            // names.
            StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");

            while (tokenizer.hasMoreTokens()) {
                String portletName = HexCodec.decode(tokenizer.nextToken());
                result.add(portletName);
            }
            
            return result;
        } catch (IllegalArgumentException e) {
            throw new ServletException("malformed url", e);
        }
    }

    private Template getTestPageTemplate() throws VelocityException {
        // The template is looked up through the engine by path on every request.
        return getTemplateEngine().getTemplate(TEMPLATE_TEST_PAGE);
    }

}
