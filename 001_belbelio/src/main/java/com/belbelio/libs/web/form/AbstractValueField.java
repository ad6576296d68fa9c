/*
 * Field whose value is a single string taken from the request parameter named after the field.
 */
package com.belbelio.libs.web.form;

import com.belbelio.libs.util.Util;

import javax.portlet.ActionRequest;

abstract public class AbstractValueField extends AbstractField
        implements ValueField {
    
    // ------------------------------------------------------------------------
    protected String _value = null;


    // ------------------------------------------------------------------------
    protected AbstractValueField(
            String type, String name, boolean mandatory) {
        super(type, name, mandatory);
    }


    // ------------------------------------------------------------------------
    public String getValue() {
        return _value;
    }

    // ------------------------------------------------------------------------
    public void setValue(String value) {
        _value = value;
    }

    // ------------------------------------------------------------------------
    public boolean isEmpty() {
        // Emptiness depends only on the string value, so the mandatory check in AbstractField.init
        // fails whenever Util.isEmpty judges it empty.
        return Util.isEmpty(_value);
    }

    
    // ------------------------------------------------------------------------
    protected void update(ActionRequest request) {
        // Overwrites the value on each init, with null when the request carries no such parameter.
        _value = request.getParameter(getName());
    }

    // ------------------------------------------------------------------------
    protected String valueToString() {
        return _value;
    }

}
