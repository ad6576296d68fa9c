// Stand-in for the maker's flow framework (com.belbelio.portlet.flow, not available): only what playland.CreateUserAction calls.
package com.belbelio.portlet.flow;

import javax.portlet.ActionRequest;
import javax.portlet.PortletException;

/**
 * A step of a flow, executed on an action request.
 */
public interface Action {

    Result execute(Flow flow, ActionRequest request) throws PortletException, ActionFailedException;

}
