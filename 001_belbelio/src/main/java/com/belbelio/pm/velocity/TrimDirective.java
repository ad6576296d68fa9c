package com.belbelio.pm.velocity;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * Block directive #trim ... #end. Writes the rendered body without its leading and trailing white
 * space.
 */
public class TrimDirective extends AbstractDirective {

    public String getName() {
        return "trim";
    }

    public int getType() {
        return BLOCK;
    }

    public boolean render(InternalContextAdapter context, Writer writer, Node node)
        throws IOException
    {
        writer.write(getNestedContent(context, node).trim());
        return true;
    }
}
