/*
 * Ties the portlet lifecycle to the session's current dialog: action and render calls are both
 * forwarded to it. Only a render may create the dialog, through newDialog, and only when the
 * session has none. An action that arrives before any render therefore finds no dialog, and it is
 * logged and dropped rather than failing the request.
 */
package com.belbelio.pm.dialog;

import com.belbelio.pm.portlet.AbstractPortlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Extend this class to create your own portlets. A DialogPortlet binds a {@link
 * com.belbelio.pm.dialog.Dialog} to the portlet lifecycle.
 */
public abstract class DialogPortlet extends AbstractPortlet {

    @Override
    public final void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        // Catches the IllegalStateException that getDialog throws for an action with no dialog,
        // and also any such exception from the dialog's own processAction.
        try {
            getDialog(request).processAction(request, response);
        } catch (IllegalStateException e) {
            _log.warn("Action ignored", e);
        }
    }

    @Override
    public final void render(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        getDialog(request).render(request, response);
    }

    protected Dialog getDialog(PortletRequest request) throws PortletException {
        Dialog dialog = Dialog.getCurrent(request);
        if (dialog == null) {
            if (!(request instanceof RenderRequest)) {
                throw new IllegalStateException("No dialog in session, missing render before action");
            }
            dialog = newDialog((RenderRequest) request);
            Dialog.setCurrent(request, dialog);
        }
        return dialog;
    }

    /**
     * @deprecated  use {@link #newDialog(javax.portlet.RenderRequest)}
     */
    @Deprecated
    protected Dialog newDialog(PortletRequest request) throws PortletException {
        throw new AbstractMethodError("Method newDialog(javax.portlet.RenderRequest) not implemented");
    }

    /**
     * By default this delegates to the deprecated overload, which throws. A subclass must override
     * one of the two, or dialog creation fails with AbstractMethodError.
     */
    protected Dialog newDialog(RenderRequest request) throws PortletException {
        return newDialog((PortletRequest) request);
    }

}
