package com.belbelio.libs.web.form;

/**
 * Minimal concrete subclass that inherits all behaviour from AbstractValueField.
 */
class AbstractValueFieldTest$1
        extends AbstractValueField
{

    private final AbstractValueFieldTest outer;

    AbstractValueFieldTest$1(AbstractValueFieldTest outer, String type, String name, boolean isMandatory)
    {
        super(type, name, isMandatory);
        this.outer = outer;
    }
    
}
