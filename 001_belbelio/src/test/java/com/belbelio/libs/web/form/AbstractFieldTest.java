package com.belbelio.libs.web.form;

import junit.framework.TestCase;

public class AbstractFieldTest extends TestCase {

    public void testInitStoresValidatorErrorAndClearsItOnNextInit() throws Exception {
        AbstractField field = new AbstractFieldTest$1(this, "text", "login", true);
        FormException invalid = new FormException("errorInvalid");
        field.setValidator(new AbstractFieldTest$2(this, invalid));
        field.init(null);
        assertTrue(field.hasError());
        assertSame(invalid, field.getError());

        field.setValidator(null);
        field.init(null);
        assertFalse(field.hasError());
        assertNull(field.getError());
    }

    public void testCloneKeepsValidatorAndFlagsButNotErrorOrName() throws Exception {
        AbstractField field = new AbstractFieldTest$1(this, "text", "login", true);
        field.addFlag("area");
        field.setValidator(new AbstractFieldTest$2(this, new FormException("errorInvalid")));
        field.init(null);

        Field clone = field.clone("login.2");
        assertEquals("login.2", clone.getName());
        assertEquals("text", clone.getType());
        assertTrue(clone.isMandatory());
        assertSame(field.getValidator(), clone.getValidator());
        assertFalse(clone.hasError());
        assertTrue(field.hasError());

        clone.addFlag("noday");
        assertEquals(2, clone.getFlags().size());
        assertEquals(1, field.getFlags().size());
        assertTrue(field.hasFlag("area"));
        assertFalse(field.hasFlag("noday"));
        assertEquals("*login(text)=value", field.toString());
    }
}
