/*
 * Lets Velocity block directives render their body into a string rather than to the output writer,
 * so subclasses can pass the body on as plain text.
 */
package com.belbelio.pm.velocity;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

public abstract class AbstractDirective extends Directive {

    protected String getNestedContent(InternalContextAdapter context, Node node) throws IOException,
            MethodInvocationException, ParseErrorException, ResourceNotFoundException
    {
        int childCount = node.jjtGetNumChildren();
        // Velocity parses a block directive's body as its last child, after all parameters. With
        // four children the body is child 3.
        Node block = node.jjtGetChild(childCount - 1);
        StringWriter buffer = new StringWriter();
        block.render(context, buffer);
        return buffer.toString();
    }
}
