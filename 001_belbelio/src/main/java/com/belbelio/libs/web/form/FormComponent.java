package com.belbelio.libs.web.form;

import javax.portlet.ActionRequest;

/**
 * Interface for components of a form.
 *
 */
public interface FormComponent
{

    /** @return the name of the component */
    String getName();

    /** @return true if component currently has an error */
    boolean hasError();

    /** take all parameters from the request that belong to this component */
    void init(ActionRequest request);
}
