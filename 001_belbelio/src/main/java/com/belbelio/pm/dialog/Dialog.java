/*
 * Server-side dialog base. Each session keeps its dialogs on a stack, reached through the static
 * helpers, and the current dialog is the top of that stack. Subclasses supply action handling and
 * rendering, and read settings through the portlet config given at construction. destroy is a hook
 * that runs when the stack pops the dialog.
 */
package com.belbelio.pm.dialog;

import com.belbelio.pm.portlet.PmPortletContext;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a dialog server-side.
 */
public abstract class Dialog {

    protected final Log _log = LogFactory.getLog(getClass());
    private final PortletConfig _config;

    protected Dialog(PortletConfig config) {
        _config = config;
    }

    /**
     * Returns null when the session's stack is empty; if the session has no stack yet, an empty
     * one is created and stored.
     */
    public static Dialog getCurrent(PortletRequest request) {
        return DialogStack.getInstance(request).top();
    }

    /**
     * Pops and destroys the current dialog, if there is one, before pushing the new one, so the
     * stack depth stays the same or grows from zero to one.
     */
    public static void setCurrent(PortletRequest request, Dialog dialog) {
        DialogStack.getInstance(request).replace(dialog);
    }

    public static void addCurrent(PortletRequest request, Dialog dialog) {
        DialogStack.getInstance(request).push(dialog);
    }

    /**
     * Destroys the popped dialog; does nothing on an empty stack.
     */
    public static void removeCurrent(PortletRequest request) {
        DialogStack.getInstance(request).pop();
    }

    public abstract void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException;

    public abstract void render(RenderRequest request, RenderResponse response)
            throws PortletException, IOException;

    public void destroy() {
    }

    /**
     * A missing parameter is an error here, while the two-argument overload falls back to a
     * default.
     */
    protected String getInitParameter(String key) throws PortletException {
        String result = getPortletConfig().getInitParameter(key);
        if (result == null) {
            throw new PortletException("missing init parameter: " + key);
        }
        return result;
    }

    protected String getInitParameter(String key, String defaultValue) {
        String result = getPortletConfig().getInitParameter(key);
        return result == null ? defaultValue : result;
    }

    protected PortletConfig getPortletConfig() {
        return _config;
    }

    /**
     * The container's portlet context must be a PmPortletContext, or this cast throws
     * ClassCastException.
     */
    protected PmPortletContext getPortletContext() {
        return (PmPortletContext) this._config.getPortletContext();
    }

    protected ResourceBundle getResourceBundle(PortletRequest request) throws IOException {
        return _config.getResourceBundle(request.getLocale());
    }
}
