// Stand-in for the maker's flow framework (com.belbelio.portlet.flow, not available): only what playland.CreateUserAction calls.
package com.belbelio.portlet.flow;

/**
 * Thrown by an action that failed; the message is the error key.
 */
public class ActionFailedException extends Exception {

    private static final long serialVersionUID = -2905839326711530742L;

    public ActionFailedException(String key) {
        super(key);
    }

}
