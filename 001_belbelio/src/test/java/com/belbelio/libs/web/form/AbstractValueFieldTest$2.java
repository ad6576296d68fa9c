package com.belbelio.libs.web.form;

/**
 * A second minimal subclass with no overrides, identical to the first.
 */
class AbstractValueFieldTest$2
        extends AbstractValueField
{

    private final AbstractValueFieldTest outer;

    AbstractValueFieldTest$2(AbstractValueFieldTest outer, String type, String name, boolean isMandatory)
    {
        super(type, name, isMandatory);
        this.outer = outer;
    }
    
}
