/*
 * Checks one field and reports a failed check by throwing FormException.
 */
package com.belbelio.libs.web.form;

public interface Validator {
	void validate(Field field) throws FormException;
}
