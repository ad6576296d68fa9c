package com.belbelio.libs.web.form;

/**
 * TextField that checks for syntactically valid email addresses.
 * 
 */
public class EmailField
        extends TextField
{
    
    /**
     * One validator instance is shared by every EmailField.
     */
    private final static EmailAddressValidator EMAIL_ADDRESS_VALIDATOR =
            new EmailAddressValidator();

    /**
     * Creates a new field instance.
     * 
     * @param name Field's name
     * @param isMandatory Mandatory flag
     */
    public EmailField(String name, boolean isMandatory)
    {
        super(name, isMandatory);
        // This replaces any validator set by TextField.
        setValidator(EMAIL_ADDRESS_VALIDATOR);
    }
    

}
