package com.belbelio.pm;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Test support: a servlet context whose root web application context holds the given beans
 * (name, bean, name, bean, ...), where Factory finds them.
 */
class MockPortalContext {

    static MockServletContext create(Object... namesAndBeans) {
        return register(new MockServletContext(), namesAndBeans);
    }

    static MockServletContext register(MockServletContext context, Object... namesAndBeans) {
        StaticWebApplicationContext wac = new StaticWebApplicationContext();
        wac.setServletContext(context);
        wac.refresh();
        for (int i = 0; i < namesAndBeans.length; i += 2) {
            wac.getBeanFactory().registerSingleton((String) namesAndBeans[i], namesAndBeans[i + 1]);
        }
        context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
        return context;
    }
}
