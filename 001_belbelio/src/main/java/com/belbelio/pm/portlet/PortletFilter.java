/*
 * Intercepts HTTP requests, decides from the parsed URL whether a request addresses a portlet, and
 * either hands it to the portlet container or lets the filter chain continue. Remote invocation
 * requests reuse the portal URL already stored on the request. Ordinary requests parse the URL
 * using the host configuration and store it on the request for later code. Before any of this, the
 * request may be wrapped so that it reports the pristine context path. Portlet and runtime
 * failures are logged and answered with a redirect.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.AbstractPortalFilter;
import com.belbelio.pm.Factory;
import com.belbelio.pm.portlet.request.RequestUrl;
import com.belbelio.pm.util.RequestUtil;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class PortletFilter extends AbstractPortalFilter
{
    protected void doHttpFilter(HttpServletRequest req,
        HttpServletResponse res, FilterChain chain) throws ServletException,
        IOException
    {
        // Wrapping first means the remote-invocation check and URL parsing below see the pristine
        // context path whenever one is recorded.
        req = PristineContextPathRequest.wrap(req);

        RequestUrl url;
        if (RemoteInvocationRequest.isRemoteInvocationRequest(req)) {
            _log.debug("remote invocation from: " + req.getRemoteAddr() + ":" + req.getRemotePort());
            req = new RemoteInvocationRequest(req);
            // For an included remote call, the include content type attribute, when set, is copied
            // onto the response.
            String contentType = (String) req.getAttribute("javax.servlet.include.content_type");
            if (contentType != null) {
                res.setContentType(contentType);
            }
            url = new RequestUrl(RequestUtil.getPortalUrl(req));
        } else {
            url = new RequestUrl(getHostConfig(), req);
            RequestUtil.setPortalUrl(req, url.getPortalUrl());
        }
        if (url.isPortletUrl()) {
            try {
                handlePortletRequest(req, res, url);
            } catch (PortletException e) {
                _log.error("cannot handle portlet request", e);
                res.sendRedirect(url.getRedirectUrl());
            } catch (RuntimeException e) {
                _log.fatal("cannot handle portlet request", e);
                res.sendRedirect(url.getRedirectUrl());
            }
        } else {
            chain.doFilter(req, res);
        }
    }

    private void handlePortletRequest(HttpServletRequest req,
        HttpServletResponse res, RequestUrl url) throws PortletException,
        IOException
    {
        PortletContainer portletContainer = Factory.getPortletContainer(getServletContext());
        Exception initException = portletContainer.getInitException();
        // The encoding is set before the container reads any parameter, because the servlet API
        // ignores it once parameters have been parsed. If the container failed at startup, every
        // portlet request gets a 503 carrying the init error message.
        if (initException == null) { // no init error
            req.setCharacterEncoding(getDocumentManager().getOutputEncoding());
            if (url.isActionUrl()) {
                portletContainer.processActionRequest(req, res, url);
            } else if (url.isRenderUrl()) {
                portletContainer.processRenderRequest(req, res, url);
            } else if (url.isResetUrl()) {
                portletContainer.processResetRequest(req, res, url);
            }
        } else {
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                initException.getMessage());
        }
    }

    /**
     * Overrides only getContextPath; every other call goes to the wrapped request.
     */
    private static class PristineContextPathRequest extends HttpServletRequestWrapper
    {
        private final String _contextPath;

        public static HttpServletRequest wrap(HttpServletRequest req) {
            String contextPath = RequestUtil.getPristineContextPath(req);
            return contextPath == null ? req : new PristineContextPathRequest(req, contextPath);
        }

        private PristineContextPathRequest(HttpServletRequest httpServletRequest, String contextPath) {
            super(httpServletRequest);
            _contextPath = contextPath;
        }

        @Override
        public String getContextPath()
        {
            return _contextPath;
        }
    }
}
