/*
 * Renders a Velocity index page that lists the available portlets and lets the user adjust the
 * selected portlet through request parameters. Each GET or POST first applies any submitted
 * preference values and session settings. It then builds a template context with tools, the
 * portlet names and the selection taken from the path, plus, for proxy containers, the portlets
 * per web service path. The instance name and nested content live in a per-session holder, so
 * choices persist across requests and feed both the preference target and the page.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.codec.UrlCodec;
import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.AbstractPortalServlet;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.doc.DocumentTool;
import com.belbelio.pm.doc.ResourceTool;
import com.belbelio.pm.util.HttpResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

public class PortletIndexServlet extends AbstractPortalServlet
{
    /**
     * Marks what a request is for, "preferences" or "info"; it is removed before the remaining
     * parameters are stored as preferences.
     */
    private static final String TYPE_PARAMETER =
        PortletIndexServlet.class.getName() + ".type";

    private static final long serialVersionUID = 2242875379832354394L;

    private static final String TEMPLATE_PORTLET_INDEX = "/WEB-INF/templates/com/belbelio/pm/portletIndex.vm";

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        doGet(req, res);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        // Set before adjustPreferences and adjustInfo read parameters, so their values are decoded
        // with the output encoding.
        req.setCharacterEncoding(getDocumentManager().getOutputEncoding());
        adjustPreferences(req);
        adjustInfo(req);
        PortalUrl url = new PortalUrl(getHostConfig(), req);
        try {
            // Any failure while building the context or merging the template is rethrown as
            // ServletException.
            HttpResponse response = new HttpResponse(res,
                getDocumentManager().getOutputEncoding(), null);
            response.setContentType("text/html");
            VelocityContext context = createVelocityContext(req, response, url);
            PrintWriter out = response.getWriterInternal();
            getIndexTemplate().merge(context, out);
            out.flush();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Runs only for paths like /-/name with the type parameter set to "preferences". Every other
     * parameter becomes a preference of the portlet instance named in the session, which is
     * created if needed. Portlet and I/O errors are ignored, while a non-local instance raises
     * UnsupportedOperationException to the caller.
     */
    private void adjustPreferences(HttpServletRequest req)
    {
        String[] portletName = getPortletName(req);
        if (portletName != null && "-".equals(portletName[0])
            && checkParameterType(req, "preferences"))
        {
            Map<String, String[]> entries = new HashMap<String, String[]>(req.getParameterMap());
            entries.remove(TYPE_PARAMETER);
            // When only the type parameter was sent, no instance is looked up and nothing is
            // stored.
            if (!entries.isEmpty()) {
                PMInfo info = getInfo(req);
                PortletId id = new PortletId(req.getContextPath(),
                    portletName[1], info.getInstanceName());
                try {
                    PortletInstance instance = getPortletContainer().getInstance(req, id, true);
                    if (!(instance instanceof LocalPortletInstance)) {
                        throw new UnsupportedOperationException(
                            "Preferences not supported: " + instance);
                    }
                    PortletPreferences prefs = instance.createPreferences(true);
                    for (Map.Entry<String, String[]> entry : entries.entrySet()) {
                        prefs.setValues(entry.getKey(), entry.getValue());
                    }
                    prefs.store();
                } catch (PortletException e) {
                    // ignore
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static boolean checkParameterType(HttpServletRequest req, String type) {
        return type.equals(req.getParameter(TYPE_PARAMETER));
    }

    private static void adjustInfo(HttpServletRequest req)
    {
        PMInfo info = getInfo(req);
        // An absent parameter leaves the stored value unchanged, and an empty one clears it to
        // null.
        if (checkParameterType(req, "info")) {
            String instanceName = req.getParameter("instanceName");
            if (instanceName != null) {
                info.setInstanceName(instanceName.length() == 0 ? null : instanceName);
            }
            String nestedContent = req.getParameter("nestedContent");
            if (nestedContent != null) {
                info.setNestedContent(nestedContent.length() == 0 ? null : nestedContent);
            }
        }
    }

    private VelocityContext createVelocityContext(HttpServletRequest req,
        HttpServletResponse res, PortalUrl url)
    {
        VelocityContext context = new VelocityContext();
        context.put("resource", new ResourceTool(req));
        context.put("document", new DocumentTool(url));
        PortletContainer portletContainer = getPortletContainer();
        context.put("portlet", new PortletTool(req, res, portletContainer));
        context.put("portletNames", getPortletNames());
        String[] portletName = getPortletName(req);
        // For the path /-/news the selection becomes "/-/news".
        context.put("selected", portletName == null ? null : "/" + portletName[0] + "/" + portletName[1]);
        context.put("typeParameter", TYPE_PARAMETER);
        PMInfo info = getInfo(req);
        context.put("instanceName", info.getInstanceName());
        context.put("nestedContent", info.getNestedContent());
        // Only proxy containers add the web service map, which is keyed by path and lists that
        // path's portlet names.
        if (portletContainer instanceof ProxyPortletContainer) {
            Map<String, List<String>> webservices = new HashMap<String, List<String>>();
            for (Iterator<?> i = ((ProxyPortletContainer) portletContainer).getWebservicePaths().iterator(); i.hasNext();) {
                String path = (String) i.next();
                webservices.put(path, ((ProxyPortletContainer) portletContainer).getPortletNames(path));
            }
            context.put("webservices", webservices);
        }
        context.put("urlCodec", UrlCodec.INSTANCE);
        return context;
    }

    /**
     * Creates a session if needed and lazily stores one holder under the class name, so later
     * calls in the same session share it.
     */
    private static PMInfo getInfo(HttpServletRequest req) {
        HttpSession session = req.getSession(true);
        PMInfo info = (PMInfo) session.getAttribute(PMInfo.class.getName());
        if (info == null) {
            info = new PMInfo();
            session.setAttribute(PMInfo.class.getName(), info);
        }
        return info;
    }

    /**
     * Casts the container to LocalPortletContainer to read its portlet names.
     */
    private List<String> getPortletNames()
    {
        return ((LocalPortletContainer) getPortletContainer()).getPortletNames();
    }

    /**
     * Strips the servlet path from the requested path and splits the rest on slashes. With servlet
     * path "/index", the request "/index/-/news" gives ["-", "news"]; a remainder that is empty or
     * just "/" gives null.
     */
    private static String[] getPortletName(HttpServletRequest req)
    {
        String path = HttpUtil.getRequestedPath(req);
        path = path.substring(req.getServletPath().length());
        if (path == null) {
            return null;
        }
        return path.length() > 1 ? path.substring(1).split("/") : null;
    }

    /**
     * Both values start as null, meaning no instance name and no nested content until adjustInfo
     * sets them.
     */
    private static class PMInfo
    {
        private String _instanceName;

        private String _nestedContent;

        public String getInstanceName()
        {
            return _instanceName;
        }

        public void setInstanceName(String instanceName)
        {
            _instanceName = instanceName;
        }

        public String getNestedContent()
        {
            return _nestedContent;
        }

        public void setNestedContent(String nestedContent)
        {
            _nestedContent = nestedContent;
        }
    }

    private Template getIndexTemplate() throws VelocityException
    {
        return getTemplateEngine().getTemplate(TEMPLATE_PORTLET_INDEX);
    }
}
