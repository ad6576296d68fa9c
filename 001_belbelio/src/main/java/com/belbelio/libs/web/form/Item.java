package com.belbelio.libs.web.form;

/**
 * An item that can be used as value of a selection form field.
 * 
 */
public interface Item
{

    /** stored value for submit */
    String getValue();

    /** text displayed in selection */
    String getDisplayText();
}
