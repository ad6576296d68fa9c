package com.belbelio.pm;

import org.apache.velocity.Template;
import org.apache.velocity.exception.VelocityException;

/**
 * Looks up Velocity templates by name; a failed lookup throws VelocityException.
 */
public interface TemplateEngine {

    Template getTemplate(String name) throws VelocityException;

    /**
     * A template of the application itself, named relative to "/WEB-INF/templates/", e.g.
     * "com/belbelio/pm/portletBox.vm".
     */
    Template getInternalTemplate(String name) throws VelocityException;

}
