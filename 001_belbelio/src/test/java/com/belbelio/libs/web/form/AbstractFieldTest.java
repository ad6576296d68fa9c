/*
 * Tests AbstractField through two private stubs: a field that is never empty and a validator that
 * always throws one given exception. One test checks that init stores the validator's error and
 * that a later init without a validator clears it. The other checks which parts of a field clone
 * copies and which it resets.
 */
package com.belbelio.libs.web.form;

import javax.portlet.ActionRequest;

import junit.framework.TestCase;

public class AbstractFieldTest extends TestCase {

    public void testInitStoresValidatorErrorAndClearsItOnNextInit() throws Exception {
        AbstractField field = new NeverEmptyField("text", "login", true);
        FormException invalid = new FormException("errorInvalid");
        field.setValidator(new ThrowingValidator(invalid));
        // Init gets a null request, which the stub's update ignores, so the validator alone
        // decides the error.
        field.init(null);
        assertTrue(field.hasError());
        assertSame(invalid, field.getError());

        field.setValidator(null);
        field.init(null);
        assertFalse(field.hasError());
        assertNull(field.getError());
    }

    public void testCloneKeepsValidatorAndFlagsButNotErrorOrName() throws Exception {
        AbstractField field = new NeverEmptyField("text", "login", true);
        field.addFlag("area");
        field.setValidator(new ThrowingValidator(new FormException("errorInvalid")));
        field.init(null);

        // The clone is expected to keep type, mandatory flag and the same validator instance, to
        // take the new name, and to start without the original's error.
        Field clone = field.clone("login.2");
        assertEquals("login.2", clone.getName());
        assertEquals("text", clone.getType());
        assertTrue(clone.isMandatory());
        assertSame(field.getValidator(), clone.getValidator());
        assertFalse(clone.hasError());
        assertTrue(field.hasError());

        // The clone gets a second flag while the original keeps one, so the two fields do not
        // share one flag collection.
        clone.addFlag("noday");
        assertEquals(2, clone.getFlags().size());
        assertEquals(1, field.getFlags().size());
        assertTrue(field.hasFlag("area"));
        assertFalse(field.hasFlag("noday"));
        // Expected form: "*" for a mandatory field, the name, the type in parentheses, then "="
        // and the stub's valueToString result.
        assertEquals("*login(text)=value", field.toString());
    }

    /**
     * Test stub that is never empty, so check always reaches the validator.
     */
    private static class NeverEmptyField
            extends AbstractField
    {

        NeverEmptyField(String type, String name, boolean isMandatory)
        {
            super(type, name, isMandatory);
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

    /**
     * Test validator that throws the given exception for any field.
     */
    private static class ThrowingValidator
            implements Validator
    {

        private final FormException incomplete;

        ThrowingValidator(FormException incomplete) throws FormException
        {
            this.incomplete = incomplete;
        }

        public void validate(Field f) throws FormException
        {
            // The same exception instance is thrown on every call.
            throw incomplete;
        }

    }
}
