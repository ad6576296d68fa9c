/*
 * Adds Velocity support to dialog portlets. It exposes the context's template engine and copies
 * beans listed in an init parameter into a template context; TemplateDialog does this on each
 * render.
 */
package com.belbelio.pm.dialog;

import com.belbelio.pm.Factory;
import com.belbelio.pm.TemplateEngine;

import javax.portlet.PortletConfig;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.BeansException;

/**
 * A DialogPortlet that renders its pages with Velocity Templates.
 */
public abstract class TemplatePortlet extends DialogPortlet {

    public static final String INIT_PARAM_BEANS = "com.belbelio.portlet.contextBeans";

    protected final TemplateEngine getTemplateEngine() {
        return Factory.getTemplateEngine(getPortletContext());
    }

    public static void propagateBeans(PortletConfig config, VelocityContext context) {
        String param = config.getInitParameter(INIT_PARAM_BEANS);
        if (param != null) {
            // Splits on commas or semicolons with any spaces around them, so "a , b;com.x.Y" gives
            // a, b and com.x.Y. Spaces at the very start or end of the value are kept.
            String[] beanIds = param.split(" *[,;] *");
            for (int i = 0; i < beanIds.length; i++) {
                // A BeansException skips that id, so nothing is put under its name, and the loop
                // continues with the next id.
                try {
                    String id = beanIds[i];
                    Object bean;
                    // An id without a dot is looked up as a bean name. An id with a dot is loaded
                    // as a class and looked up by type, and a missing class gives a null bean.
                    if (id.indexOf('.') == -1) {
                        bean = Factory.getBean(config.getPortletContext(), id);
                    } else {
                        try {
                            Class<?> clazz = TemplatePortlet.class.getClassLoader().loadClass(id);
                            bean = Factory.getBean(config.getPortletContext(), clazz);
                        } catch (ClassNotFoundException e) {
                            bean = null;
                        }
                    }
                    context.put(id, bean);
                } catch (BeansException e) {
                }
            }
        }
    }

}
