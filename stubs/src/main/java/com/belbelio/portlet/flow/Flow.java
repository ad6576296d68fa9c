// Stand-in for the maker's flow framework (com.belbelio.portlet.flow, not available): only what playland.CreateUserAction calls.
package com.belbelio.portlet.flow;

import com.belbelio.libs.web.form.Form;

/**
 * A sequence of forms filled in by the user.
 */
public interface Flow {

    /**
     * Returns the form of the given step, counted from 0.
     */
    Form getForm(int index);

}
