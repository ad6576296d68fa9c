/*
 * Value field created with the "text" type, passing name and mandatory through.
 */
package com.belbelio.libs.web.form;

public class TextField extends AbstractValueField {
	public TextField(String name, boolean mandatory) {
		super("text", name, mandatory);
	}
}
