/*
 * Velocity exception saying that the template at a given path could not be initialized, with the
 * underlying failure kept as its cause.
 */
package com.belbelio.pm.velocity;

import org.apache.velocity.exception.VelocityException;

public class TemplateInitException extends VelocityException {

    private static final long serialVersionUID = 6573277884609624121L;

    public TemplateInitException(String path, Throwable cause) {
        super("cannot initialize template: " + path);
        initCause(cause);
    }
}
