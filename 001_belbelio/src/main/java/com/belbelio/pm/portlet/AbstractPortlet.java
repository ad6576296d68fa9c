package com.belbelio.pm.portlet;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class which can be used as a base class for new portlet implementations.
 * AbstractPortlet implements the {@link javax.portlet.Portlet} interface and
 * delegates {@link #init(PortletConfig)} calls to {@link #init()}, requires no
 * further implementation.
 * For logging purposes the protected field {@link #_log} can be used, moreover
 * some methods for reading init parameters are provided.
 */
public abstract class AbstractPortlet  implements Portlet {

    private PortletConfig _portletConfig;

    protected final Log _log = LogFactory.getLog(getClass());


    /*
     * implementation of Portlet
     */

    @Override
    public final void init(PortletConfig config) throws PortletException {
        // The config is stored before init() runs, so subclasses can already read init parameters
        // inside init().
        _portletConfig = config;
        init();
    }

    public void init() throws PortletException {
    }

    @Override
    public void destroy() {
    }


    /*
     * tools
     */

    protected PortletConfig getPortletConfig() {
        return _portletConfig;
    }

    /**
     * Only usable after init(PortletConfig); before that the stored config is null and this throws
     * a NullPointerException.
     */
    protected PortletContext getPortletContext() {
        return _portletConfig.getPortletContext();
    }


    /**
     * A parameter that is absent becomes a PortletException naming it, so required settings fail
     * when the portlet starts.
     */
    protected String getInitParameter(String parameter)
            throws PortletException {
        String result = getPortletConfig().getInitParameter(parameter);
        if (result == null) {
            throw new PortletException("missing init parameter: " + parameter);
        }
        return result;
    }

    /**
     * Falls back to defaultValue only when the parameter is absent, not when it is empty.
     */
    protected String getInitParameter(String parameter, String defaultValue) {
        String result = getPortletConfig().getInitParameter(parameter);
        return (result == null) ? defaultValue : result;
    }

}
