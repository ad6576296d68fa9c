/*
 * Field that also holds a string value that can be read and replaced.
 */
package com.belbelio.libs.web.form;

public interface ValueField extends Field {
	String getValue();
	void setValue(String value);
}
