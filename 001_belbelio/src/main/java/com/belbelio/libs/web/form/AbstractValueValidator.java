/*
 * Narrows the generic Validator call to ValueField instances so subclasses implement only the
 * typed validate; any other field type raises IllegalStateException.
 */
package com.belbelio.libs.web.form;

abstract public class AbstractValueValidator implements Validator {

    //__________________________________________________________________________
    abstract protected void validate(ValueField field) throws FormException;

    // _________________________________________________________________________
    public void validate(Field field) throws FormException {
        if (field instanceof ValueField) {
	        validate((ValueField) field);
        }
        else {
            throw new IllegalStateException("not a value field");
        }
    }

}
