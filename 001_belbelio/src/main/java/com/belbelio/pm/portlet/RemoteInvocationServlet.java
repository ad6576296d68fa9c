/*
 * Servlet that takes GET and POST requests under "/invoke" and dispatches each one to the portlet
 * container by its path info. "/render" renders one portlet from plain request parameters.
 * "/actionRequest", "/renderRequest" and "/resetRequest" first decode a RequestUrl and pass it to
 * the matching container call, and any other path gets a 400 response. When a URL-based call
 * fails, the client is redirected to that URL's redirect target. For "/render", IO and runtime
 * failures propagate instead.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.Factory;
import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteInvocationServlet extends HttpServlet {
    private static final long serialVersionUID = 3864720346418224218L;

    private static Log _log = LogFactory.getLog(RemoteInvocationServlet.class);

    public static final String SERVLET_PATH = "/invoke";

    private static final String RENDER = "/render";

    private static final String ACTION_REQUEST = "/actionRequest";

    private static final String RENDER_REQUEST = "/renderRequest";

    private static final String RESET_REQUEST = "/resetRequest";

    /**
     * Package-visible full paths join the servlet path and a method suffix, e.g. "/invoke" +
     * "/render" gives "/invoke/render".
     */
    static final String PATH_RENDER = SERVLET_PATH + RENDER;

    static final String PATH_ACTION_REQUEST = SERVLET_PATH + ACTION_REQUEST;

    static final String PATH_RENDER_REQUEST = SERVLET_PATH + RENDER_REQUEST;

    static final String PATH_RESET_REQUEST = SERVLET_PATH + RESET_REQUEST;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doRequest(req, res);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doRequest(req, res);
    }

    private void doRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        RequestUrl requestUrl = null;
        // Redirecting on IOException or RuntimeException also needs requestUrl to be non-null, so
        // in practice only the three URL-based methods redirect.
        boolean redirectAnyway = false;
        String method = RequestUtil.getPathInfo(req);
        try {
            // The message string is built before the logger checks the level, so getSession(true)
            // runs on every request and creates a session if none exists.
            _log.debug("method: " + method +
                ", session: " + req.getSession(true).getId() + 
                ", login: " + req.getUserPrincipal());
            PortletContainer portletContainer = Factory.getPortletContainer(
                getServletContext());
            if (RENDER.equals(method)) {
                redirectAnyway = true;
                portletContainer.renderPortlet(req, res, RequestUtil.getPortletId(req),
                    RequestUtil.getRenderMode(req), RequestUtil.getNestedContent(req),
                    RequestUtil.getLanguage(req));
            } else {
                // Decoded before the method check so a failure in any later container call can
                // redirect. If decoding itself throws, requestUrl stays null and the exception is
                // rethrown below.
                requestUrl = RequestUtil.getRequestUrl(req);
                redirectAnyway = true;
                if (ACTION_REQUEST.equals(method)) {
                    portletContainer.processActionRequest(req, res, requestUrl);
                } else if (RENDER_REQUEST.equals(method)) {
                    portletContainer.processRenderRequest(req, res, requestUrl);
                } else if (RESET_REQUEST.equals(method)) {
                    portletContainer.processResetRequest(req, res, requestUrl);
                } else {
                    res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Illegal method: " + method);
                }
            }
        } catch (PortletException e) {
            _log.error("Cannot process " + method + " request", e);
            // A "/render" request has no RequestUrl, so its PortletException is only logged and
            // nothing is sent.
            if (requestUrl != null) {
                res.sendRedirect(requestUrl.getRedirectUrl());
            }
        } catch (IOException e) {
            // Rethrown unless the failure happened inside a URL-based call whose redirect target
            // is known.
            if (!redirectAnyway || requestUrl == null) {
                throw e;
            } else {
                _log.error("Cannot process " + method + " request", e);
                res.sendRedirect(requestUrl.getRedirectUrl());
            }
        } catch (RuntimeException e) {
            if (!redirectAnyway || requestUrl == null) {
                throw e;
            } else {
                _log.fatal("Cannot process " + method + " request", e);
                res.sendRedirect(requestUrl.getRedirectUrl());
            }
        }
    }
}
