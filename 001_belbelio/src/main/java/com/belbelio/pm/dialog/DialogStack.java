/*
 * Keeps a session's dialogs as a stack. The stack is stored in the portlet session under the class
 * name and created on first access. Popping a dialog calls its destroy. When the stack is unbound
 * from its session, every remaining dialog is popped and destroyed.
 */
package com.belbelio.pm.dialog;

import java.util.Stack;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DialogStack implements HttpSessionBindingListener {

    final static String SESSION_KEY = DialogStack.class.getName();
    private static Log _log = LogFactory.getLog(DialogStack.class);

    static DialogStack getInstance(PortletRequest request) {
        PortletSession session = request.getPortletSession();
        // An attribute under this key that is not a DialogStack is treated as absent and is
        // overwritten by the new stack below.
        DialogStack stack = fetchExistingStack(session);
        if (stack == null) {
            stack = new DialogStack();
            session.setAttribute(SESSION_KEY, stack);
        }
        return stack;
    }

    private static DialogStack fetchExistingStack(PortletSession session) {
        try {
            return (DialogStack) session.getAttribute(SESSION_KEY);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private Stack<Dialog> _stack;

    DialogStack() {
        _stack = new Stack<Dialog>();
    }

    public void push(Dialog dialog) {
        _stack.push(dialog);
    }

    /**
     * Returns null on an empty stack instead of throwing EmptyStackException, so replace and
     * valueUnbound can call it without checking first.
     */
    public Dialog pop() {
        if (isEmpty()) {
            return null;
        }
        Dialog old = _stack.pop();
        old.destroy();
        return old;
    }

    public Dialog top() {
        return isEmpty() ? null : _stack.peek();
    }

    public void replace(Dialog dialog) {
        pop();
        push(dialog);
    }

    public boolean isEmpty() {
        return _stack.isEmpty();
    }

    public void valueBound(HttpSessionBindingEvent event) {
        _log.debug("bound to session: " + event.getSession().getId());
    }

    /**
     * Runs when the stack leaves the session; the dialogs are destroyed from the top down, and
     * each is removed before its destroy runs.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        _log.debug("unbound from session: " + event.getSession().getId());
        while (!isEmpty()) {
            pop();
        }
    }

}
