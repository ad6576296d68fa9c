/*
 * Velocity Template whose merge evaluates template text passed to the constructor instead of
 * loading a template resource. This lets tests supply markup directly.
 */
package com.belbelio.pm.test;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class MockTemplate extends Template {

    private String _template;

    public MockTemplate(String template) {
        _template = template;
    }

    @Override
    public void merge(Context context, Writer writer)
            throws ParseErrorException, MethodInvocationException,
            ResourceNotFoundException {
        // The text is parsed again on every merge, and the class name serves as the log tag that
        // Velocity reports with errors. The boolean result of evaluate is ignored.
        Velocity.evaluate(context, writer, MockTemplate.class.getName(), _template);
    }

}
