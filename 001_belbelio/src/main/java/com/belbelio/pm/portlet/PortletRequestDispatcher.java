package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.tag.TagUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Includes a servlet or JSP into the markup of a portlet. The included resource finds the portlet
 * request, response and config in the request attributes the portlet tags read, and its output
 * goes to the portlet's own writer or stream.
 */
public class PortletRequestDispatcher implements javax.portlet.PortletRequestDispatcher {

    private final RequestDispatcher _dispatcher;

    public PortletRequestDispatcher(RequestDispatcher dispatcher) {
        _dispatcher = dispatcher;
    }

    public void include(RenderRequest request, final RenderResponse response)
            throws PortletException, IOException {
        HttpServletRequest req = ((PmPortletRequest) request).getServletRequest();
        req.setAttribute(TagUtil.ATTRIBUTE_REQUEST, request);
        req.setAttribute(TagUtil.ATTRIBUTE_RESPONSE, response);
        // Only local portlets have a portlet config; the current instance is the one rendering.
        PortletInstance instance = PortletInstance.getCurrent();
        if (instance instanceof LocalPortletInstance) {
            req.setAttribute(TagUtil.ATTRIBUTE_CONFIG,
                    ((LocalPortletInstance) instance).getPortletConfig());
        }
        try {
            _dispatcher.include(req, new HttpServletResponseWrapper(
                    ((PmPortletResponse) response).getServletResponse()) {
                public PrintWriter getWriter() throws IOException {
                    return response.getWriter();
                }

                public ServletOutputStream getOutputStream() throws IOException {
                    final OutputStream out = response.getPortletOutputStream();
                    return new ServletOutputStream() {
                        public void write(int b) throws IOException {
                            out.write(b);
                        }

                        public void write(byte[] b, int off, int len) throws IOException {
                            out.write(b, off, len);
                        }
                    };
                }
            });
        } catch (ServletException e) {
            throw new PortletException(e);
        }
    }

}
