/*
 * Provides static lookups from a servlet or portlet context into the root Spring web application
 * context, plus a license check against a servlet context attribute. The typed getters find the
 * single bean of a given type. The id-based getBean variants return null when no such bean is
 * defined. Both read the root context from the context attribute that Spring's loader uses.
 * asBeanFactory turns a missing context into null and a stored startup failure into a thrown
 * exception.
 */
package com.belbelio.pm;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.licensekey.LicenseKey;
import com.belbelio.libs.version.Version;
import com.belbelio.pm.portlet.PortletContainer;
import com.belbelio.pm.user.AuthorizationManager;
import com.belbelio.pm.user.UserManager;

import java.util.Map;

import javax.portlet.PortletContext;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.generic.GenericBeanFactoryAccessor;
import org.springframework.web.context.WebApplicationContext;

public class Factory {

    /**
     * Servlet context attribute of the LicenseKey that InitListener stores.
     */
    public static final String LICENSE = Factory.class.getName() + ".license";

    /**
     * Throws unless the stored LicenseKey is valid for "PM" in the current major version.
     */
    public static void assertValidLicense(ServletContext context) throws InvalidLicenseException {
        // An absent attribute is reported as a missing license rather than surfacing as a null
        // pointer error.
        LicenseKey license = (LicenseKey) context.getAttribute(LICENSE);
        if (license == null) {
            throw new InvalidLicenseException("missing license");
        }
        // Checking the key against the product code and major version is left to LicenseKey.
        license.validate("PM", Version.getMajorVersion());
    }

    /**
     * Each typed getter returns null if no bean of its type exists, and throws
     * IllegalStateException if several do.
     */
    public static HostConfig getHostConfig(ServletContext context) {
        return (HostConfig) getBean(context, HostConfig.class);
    }

    public static HostConfig getHostConfig(PortletContext context) {
        return (HostConfig) getBean(context, HostConfig.class);
    }

    public static DocumentManager getDocumentManager(ServletContext context) {
        return (DocumentManager) getBean(context, DocumentManager.class);
    }

    public static DocumentManager getDocumentManager(PortletContext context) {
        return (DocumentManager) getBean(context, DocumentManager.class);
    }

    public static AuthorizationManager getAuthorizationManager(ServletContext context) {
        return (AuthorizationManager) getBean(context, AuthorizationManager.class);
    }

    public static AuthorizationManager getAuthorizationManager(PortletContext context) {
        return (AuthorizationManager) getBean(context, AuthorizationManager.class);
    }

    public static UserManager getUserManager(PortletContext context) {
        return (UserManager) getBean(context, UserManager.class);
    }

    public static PortletContainer getPortletContainer(ServletContext context) {
        return (PortletContainer) getBean(context, PortletContainer.class);
    }

    public static TemplateEngine getTemplateEngine(PortletContext context) {
        return (TemplateEngine) getBean(context, TemplateEngine.class);
    }

    /**
     * An unknown bean id yields null instead of an exception.
     */
    public static Object getBean(ServletContext context, String id) {
        try {
            return getBeans(context).getBean(id);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public static Object getBean(ServletContext context, Class<?> clazz) {
        return getBean(clazz, getBeans(context));
    }

    public static Object getBean(PortletContext context, String id) {
        try {
            return getBeans(context).getBean(id);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public static Object getBean(PortletContext context, Class<?> clazz) {
        return getBean(clazz, getBeans(context));
    }

    /**
     * Only beans defined in this factory are counted, not those of a parent factory. Exactly one
     * match is returned, two or more throw, and none returns null.
     */
    private static Object getBean(Class<?> clazz, ListableBeanFactory beanFactory) {
        try {
            Map<String, ?> beans =
                    new GenericBeanFactoryAccessor(beanFactory).getBeansOfType(clazz);
            if (beans.size() == 1) {
                return beans.values().iterator().next();
            } else if (!beans.isEmpty()) {
                throw new IllegalStateException("Ambibious bean " + clazz.getName());
            } else {
                return null;
            }
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    private static ListableBeanFactory getBeans(ServletContext context) {
        return asBeanFactory(context.getAttribute(
                WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
    }

    /**
     * In a portlet web application, portlet context attributes share the servlet context's
     * attribute space, so this finds the same root context.
     */
    private static ListableBeanFactory getBeans(PortletContext context) {
        return asBeanFactory(context.getAttribute(
                WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
    }

    /**
     * When the context fails to start, Spring's context loader stores the startup exception under
     * the root attribute, so such a value is rethrown to surface the original failure. Any other
     * value that is not a bean factory raises an IllegalStateException.
     */
    private static ListableBeanFactory asBeanFactory(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof RuntimeException) {
            throw (RuntimeException) value;
        } else if (value instanceof Error) {
            throw (Error) value;
        } else if (!(value instanceof ListableBeanFactory)) {
            throw new IllegalStateException(
                    "root context attribute is not a bean factory: " + value.getClass());
        } else {
            return (ListableBeanFactory) value;
        }
    }

}
