package com.belbelio.pm.test;

import java.util.Collections;
import java.util.Map;

import javax.portlet.Portlet;
import javax.portlet.PortletSession;

import junit.framework.TestCase;

import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Base class for unit tests of portlets with fully mocked contexts.
 */
public abstract class AbstractPortletTest extends TestCase {

    /** The root web application context holding the beans of {@link #getBeans()}. */
    private StaticWebApplicationContext _wac;

    /** The current portlet context. */
    protected MockPmPortletContext _context;

    /** The tested portlet. */
    protected Portlet _portlet;

    /** The current render request. */
    protected MockPmRenderRequest _renderRequest;

    /** The current render response. */
    protected MockPmRenderResponse _renderResponse;

    /** The current action request. */
    protected MockPmActionRequest _actionRequest;

    /** The current action response. */
    protected MockPmActionResponse _actionResponse;

    /**
     * The current portlet config. Its init values can be set by
     * {@link #setUpConfig(MockPortletConfig)}.
     */
    protected MockPmPortletConfig _config;

    /**
     * Order matters: the portlet context must exist before the application context, which takes
     * its servlet context and is then registered as an attribute on that portlet context.
     */
    @Override
    protected void setUp() throws Exception {
        // The portlet class needs a public no-argument constructor. The portlet is only
        // instantiated here; setUp never calls its init method.
        _portlet = (Portlet) getPortletClass().newInstance();
        _context = new MockPmPortletContext();
        _wac = new StaticWebApplicationContext();
        _wac.setServletContext(_context.getServletContext());
        _wac.setServletConfig(new MockServletConfig());
        // Stores the context under the standard root attribute of the portlet context, so lookups
        // of the root web application context through it find _wac.
        _context.setAttribute(
            WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, _wac);
        _wac.refresh();
        // Beans are registered after the refresh as ready-made singletons. Map keys become bean
        // names, and the values are used as given. An empty map leaves the context without beans.
        for (Map.Entry<String, ?> entry : getBeans().entrySet()) {
            _wac.getBeanFactory().registerSingleton(entry.getKey(), entry.getValue());
        }
        _renderRequest = new MockPmRenderRequest(_context);
        _renderResponse = new MockPmRenderResponse(_context);
        _actionRequest = new MockPmActionRequest(_context);
        _actionResponse = new MockPmActionResponse(_context);
        // Render and action requests share one session, so attributes an action stores are visible
        // to a following render.
        PortletSession session = new MockPortletSession(_context);
        _renderRequest.setSession(session);
        _actionRequest.setSession(session);
        _config = new MockPmPortletConfig(_context);
        // Runs last, once every mock exists, so subclasses can rely on all fields being set.
        setUpConfig(_config);
    }

    /**
     * Returns the class of the tested portlet.
     */
    protected abstract Class<?> getPortletClass();

    /**
     * Returns a map of spring beans which are available in the application
     * context.
     */
    protected Map<String, ?> getBeans() {
        return Collections.emptyMap();
    }

    /**
     * Fills the given <var>config</var> with init parameters.
     */
    protected void setUpConfig(MockPortletConfig config) throws Exception {
    }

    @Override
    protected void tearDown() throws Exception {
        // The portlet is destroyed before the application context is stopped and closed.
        _portlet.destroy();
        _wac.stop();
        _wac.close();
    }

}
