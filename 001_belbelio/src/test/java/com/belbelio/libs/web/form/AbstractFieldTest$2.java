package com.belbelio.libs.web.form;

/**
 * Test validator that throws the given exception for any field.
 */
class AbstractFieldTest$2
        implements Validator
{

    private final FormException incomplete;
    private final AbstractFieldTest outer;

    AbstractFieldTest$2(AbstractFieldTest outer, FormException incomplete) throws FormException
    {
        this.outer = outer;
        this.incomplete = incomplete;
    }

	public void validate(Field f) throws FormException
	{
		// The same exception instance is thrown on every call.
		throw incomplete;
	}
    
}
