package com.belbelio.libs.bean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Base of beans that must tell events of their own application context from those of other
 * contexts, e.g. of a parent or child context.
 */
public abstract class AbstractBean implements ApplicationContextAware, BeanNameAware {

    private ApplicationContext _applicationContext;

    private String _id;

    public void setBeanName(String name) {
        _id = name;
    }

    /**
     * The bean's name in its application context.
     */
    public String getId() {
        return _id;
    }

    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        _applicationContext = applicationContext;
    }

    /**
     * True if the given context is the one this bean was created in.
     */
    protected boolean isOwnApplicationContext(ApplicationContext applicationContext) {
        return applicationContext != null && applicationContext == _applicationContext;
    }

}
