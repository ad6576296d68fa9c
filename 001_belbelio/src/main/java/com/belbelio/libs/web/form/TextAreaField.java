/*
 * Text field that additionally carries the "area" flag.
 */
package com.belbelio.libs.web.form;

public class TextAreaField extends TextField {
	public TextAreaField(String name, boolean mandatory) {
		super(name, mandatory);
		addFlag("area");
	}
}
