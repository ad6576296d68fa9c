package com.belbelio.libs.web.form;

import javax.portlet.ActionRequest;

/**
 * Test stub that is never empty, so check always reaches the validator.
 */
class AbstractFieldTest$1
        extends AbstractField
{

    private final AbstractFieldTest outer;

    AbstractFieldTest$1(AbstractFieldTest outer, String type, String name, boolean isMandatory)
    {
        super(type, name, isMandatory);
        this.outer = outer;
    }

	public boolean isEmpty() { return false; }
	
	/**
	 * The request is ignored, so init only runs check.
	 */
	public void update(ActionRequest request) { /* nothing to do */ }
	
	protected String valueToString()
	{
		return "value";
	}
	
}
