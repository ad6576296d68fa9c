/*
 * Contract shared by the form fields and used by AbstractField and FieldSet: identity through type
 * and name, an optional validator, emptiness, the mandatory flag, the error from the last init and
 * a set of string flags. Extending Cloneable lets implementations build clone(String) on
 * Object.clone, which FieldSet uses to create renamed copies for each repeated instance.
 */
package com.belbelio.libs.web.form;

import java.util.Set;

public interface Field extends FormComponent, Cloneable {

    // ------------------------------------------------------------------------
    public String getType();

    // ------------------------------------------------------------------------
    public Validator getValidator();

    // ------------------------------------------------------------------------
    public void setValidator(Validator validator);

    // ------------------------------------------------------------------------
    public Field clone(String name);

    // ------------------------------------------------------------------------
    public boolean isEmpty();

    // ------------------------------------------------------------------------
    public boolean isMandatory();

    // ------------------------------------------------------------------------
    public FormException getError();

    // ------------------------------------------------------------------------
    public boolean hasFlag(String flag);

    // ------------------------------------------------------------------------
    public Set<String> getFlags();

    // ------------------------------------------------------------------------
    public void addFlag(String flag);

    // ------------------------------------------------------------------------
    public void addFlags(Set<String> flags);

}
