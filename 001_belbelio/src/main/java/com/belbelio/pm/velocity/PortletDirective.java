/*
 * Implements a #portlet block directive for Velocity. It checks the argument count, then evaluates
 * the portlet path, instance name, optional language and border flag. It renders its body to a
 * string and hands everything to the PortletTool stored in the context under "portlet". Any
 * failure, a syntax error included, is logged and reported as a false render result instead of
 * being thrown.
 */
package com.belbelio.pm.velocity;

import com.belbelio.pm.portlet.PortletTool;

import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.parser.node.Node;

public class PortletDirective extends AbstractDirective {

    private static Log _log = LogFactory.getLog(PortletDirective.class);

    public String getName()  {
        return "portlet";
    }

    public int getType() {
        // BLOCK makes Velocity parse an #end-terminated body as the last child node, which
        // getNestedContent reads.
        return BLOCK;
    }

    @SuppressWarnings("unchecked")
    public boolean render(InternalContextAdapter context, Writer writer, Node node) {
        try {
            // The count is checked first so that the index-based getters below never read a
            // missing child.
            assertValidParams(node);
            String portletPath = getPortletPath(context, node);
            String instanceName = getInstanceName(context, node);
            String nestedContent = getNestedContent(context, node);
            String language = getLanguage(context, node);
            boolean borderFlag = getBorderFlag(context, node);
            getPortletTool(context).internalInclude(portletPath, instanceName, nestedContent,
                    language, borderFlag);
            return true;
        } catch (Exception e) {
            _log.error("cannot render portlet", e);
            return false;
        }
    }

    private String getPortletPath(InternalContextAdapter context, Node node)
        throws MethodInvocationException
    {
        return (String) node.jjtGetChild(0).value(context);
    }

    private String getInstanceName(InternalContextAdapter context, Node node)
        throws MethodInvocationException
    {
        return (String) node.jjtGetChild(1).value(context);
    }

    private String getLanguage(InternalContextAdapter context, Node node)
        throws MethodInvocationException
    {
        // Four children mean three parameters plus the body, so no language was given. With five
        // children, child 2 is the language.
        return node.jjtGetNumChildren() == 4
                ? null
                : (String)node.jjtGetChild(2).value(context);
    }

    private boolean getBorderFlag(InternalContextAdapter context, Node node)
        throws SyntaxException
    {
        try {
            // The border flag always sits just before the body: index 2 with four children, 3 with
            // five.
            int index = node.jjtGetNumChildren() - 2;
            return (Boolean) node.jjtGetChild(index).value(context);
        } catch (Exception e) {
            // A null value fails unboxing and a non-Boolean value fails the cast. Both are
            // reported as this syntax error.
            throw new SyntaxException("last parameter must be boolean");
        }
    }

    private PortletTool getPortletTool(InternalContextAdapter context) {
        return (PortletTool) context.get("portlet");
    }

    private void assertValidParams(Node node) throws SyntaxException {
        int count = node.jjtGetNumChildren();
        // Counts include the body node, so 4 and 5 mean three or four parameters.
        if (count != 4 && count != 5) {
            throw new SyntaxException("portlet directive must have parameters: portletPath, "
                    + "instanceName, [language,] withBorder");
        }
    }

    /**
     * Parse error raised for a wrong argument count or a border flag that is not a Boolean.
     */
    private static class SyntaxException extends ParseErrorException {

        private static final long serialVersionUID = 1216956492537225740L;

        public SyntaxException(String message) {
            super(message);
        }
    }
}
