package com.belbelio.pm.portlet;

import javax.portlet.UnavailableException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

/**
 * {@link PortletDispatcher} at a local servlet with support for cross-context
 * dispatching. In doing so some restrictions have to be met:
 * <ol>
 * <li>origin and target context must reside in the same container instance,</li>
 * <li>the container must grant access to the {@link ServletContext} of the
 * target context.</li>
 * </ol>
 */
public class ContextDispatcher extends AbstractPortletDispatcher {

    private ServletContext _servletContext;


    /**
     * Must be set before any dispatch; getServletContext dereferences it.
     */
    public void setServletContext(ServletContext servletContext) {
        _servletContext = servletContext;
    }


    @Override
    protected RequestDispatcher getRequestDispatcher(String contextPath, String target, String originContextPath)
            throws UnavailableException {
        // A null dispatcher for the target path becomes an UnavailableException.
        RequestDispatcher result = getServletContext(contextPath, originContextPath).getRequestDispatcher(target);
        if (result == null)
            throw new UnavailableException("Cannot get dispatcher for servlet: " + target + " in context: " + contextPath);
        return result;
    }

    /**
     * Returns the servlet context of the target portlet, the target context path
     * must reside in the same container as the origin context, must be accessible
     * and different from the origin context.
     */
    private ServletContext getServletContext(String contextPath, String originContextPath)
            throws UnavailableException {
        ServletContext context = _servletContext.getContext(contextPath);
        // getContext returns null for unknown contexts or when the container denies cross-context
        // access. The identity check rejects a target that resolves to the origin context, as the
        // base class contract requires.
        if (context != null && context != _servletContext.getContext(originContextPath))
            return context;
        throw new UnavailableException("Unknown context: " + contextPath);
    }

}
