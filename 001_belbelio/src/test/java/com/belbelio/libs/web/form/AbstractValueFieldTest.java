/*
 * Drives forms, value fields and field sets through init with a mock action request whose
 * parameters the tests set and replace. The first test reads a whole form and checks how errors
 * are collected; the second checks the error keys for empty, unmatched and impossible values; the
 * third walks a FieldSet's plus and minus buttons. The same form or field set is initialised again
 * after parameters change, so each init must recompute values and errors from the current request
 * alone.
 */
package com.belbelio.libs.web.form;

import com.belbelio.pm.test.MockPmActionRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;

public class AbstractValueFieldTest extends TestCase {

    public void testFormReadsRequestAndRefusesInvalidAddress() {
        MockPmActionRequest request = new MockPmActionRequest();
        request.setParameter("login", "carol");
        request.setParameter("email", "carol@example");
        request.setParameter("groups", "premium");
        request.setParameter("phone.1", "030 1234");
        BooleanField groups = new BooleanField("groups", false);
        groups.setItem(new TextItem("premium"));
        // In the FieldSet arguments the second and third numbers are the lower and upper size
        // bounds, as the toString and exception message in the last test show.
        Form form = new Form(new FormComponent[] {
            new TextField("login", true), new EmailField("email", true), groups,
            new FieldSet("phones", Arrays.asList(
                new MinimalValueField("text", "phone", true)), 1, 3, 1)});

        form.init(request);
        Map<String, FormComponent> fields = form.getFieldMap();
        // The map keeps form order, and the field set contributes its instance under the numbered
        // name phone.1 rather than its own name.
        assertEquals(Arrays.asList("login", "email", "groups", "phone.1"),
                     Arrays.asList(fields.keySet().toArray()));
        assertEquals("carol", ((ValueField) fields.get("login")).getValue());
        assertTrue(((BooleanField) fields.get("groups")).isSelected());
        assertEquals("030 1234", ((ValueField) fields.get("phone.1")).getValue());
        // Only the email fails, since "carol@example" is refused with errorInvalidEmailAddress;
        // the errors come back as a set with one key.
        assertEquals(Collections.singleton(new FormException("errorInvalidEmailAddress")),
                     form.getErrors());
        assertEquals(Collections.singleton(fields.get("email")), form.findFieldsWithError());

        // A valid address and a second init on the same form clear the earlier error.
        request.setParameter("email", "carol.b@mail.example.org");
        form.init(request);
        assertFalse(form.hasError());
    }

    public void testEmptyAndInvalidValuesGiveTheirErrorKeys() {
        MockPmActionRequest request = new MockPmActionRequest();
        AbstractValueField mandatory = new MinimalValueField("text", "name", true);
        AbstractValueField optional = new MinimalValueField("text", "zip", false);
        optional.setValidator(new RegexValidator("[0-9]+", "errorNumber"));
        DateField date = new DateField("born", false);
        Form form = new Form(new FormComponent[] {
            mandatory, new TextField("city", true), optional, date});

        // The name is empty and the city is absent; both mandatory fields give the incomplete key,
        // which the error set holds once while findFieldsWithError counts two fields. The absent
        // optional zip is not validated.
        request.setParameter("name", "");
        form.init(request);
        assertEquals(Collections.singleton(new FormException(AbstractField.ERROR_INCOMPLETE)),
                     form.getErrors());
        assertEquals(2, form.findFieldsWithError().size());
        assertFalse(optional.hasError());

        request.setParameter("zip", "12a");
        // 1900 is not a leap year, so 29 February fails with errorInvalidDate and getDate is null;
        // with 2000, a leap year, the date becomes "29.2.2000".
        request.setParameter("born.day", "29");
        request.setParameter("born.month", "2");
        request.setParameter("born.year", "1900");
        form.init(request);
        assertEquals("errorNumber", optional.getError().getKey());
        assertEquals("errorInvalidDate", date.getError().getKey());
        assertNull(date.getDate());

        request.setParameter("zip", "12");
        request.setParameter("born.year", "2000");
        form.init(request);
        assertFalse(optional.hasError());
        assertEquals("29.2.2000", date.getDate());

        // On a fresh request the optional zip has no value, and a date with month and year but no
        // day still gives errorInvalidDate.
        request = new MockPmActionRequest();
        request.setParameter("born.month", "2");
        request.setParameter("born.year", "2000");
        form.init(request);
        assertNull(optional.getValue());
        assertEquals("errorInvalidDate", date.getError().getKey());
    }

    public void testFieldSetButtonsInsertAndRemoveInstancesWithinLimits() {
        FieldSet phones = new FieldSet("phones", Arrays.asList(
            new MinimalValueField("text", "phone", true)), 1, 2, 1);
        MockPmActionRequest request = new MockPmActionRequest();
        request.setParameter("phone.1", "1");
        // The plus button of instance 1 adds a second instance, which starts with a null value;
        // the toString shows the bounds and both numbered instances.
        request.setParameter("phones.1.plus", "+");
        phones.init(request);
        assertEquals("phones[1...2][[phone]#1, [phone]#2]", phones.toString());
        assertEquals("1", ((ValueField) phones.getInstances().get(0).get("phone")).getValue());
        assertNull(((ValueField) phones.getInstances().get(1).get("phone")).getValue());

        // With phone.2 now filled a second init keeps the size at 2 and reports no error.
        request.setParameter("phone.2", "2");
        phones.init(request);
        assertEquals(2, phones.getSize());
        assertFalse(phones.hasError());

        request = new MockPmActionRequest();
        // Minus on instance 1 removes it, and the remaining field keeps its name phone.2, so
        // instances are not renumbered; repeating the init leaves the size at the lower bound 1.
        request.setParameter("phones.1.minus", "-");
        phones.init(request);
        assertEquals(1, phones.getSize());
        assertEquals("phone.2", ((Field) phones.getFields().get(0)).getName());
        phones.init(request);
        assertEquals(1, phones.getSize());

        request = new MockPmActionRequest();
        // A button name with the image suffix ".x" also counts; plus on index 0 puts the new
        // instance first, and it takes the next number, 3.
        request.setParameter("phones.0.plus.x", "3");
        phones.init(request);
        assertEquals("phone.3", ((Field) phones.getFields().get(0)).getName());

        try {
            // Three exceeds the upper bound 2, so setSize throws with the bounds in its message.
            phones.setSize(3);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Illegal size 3, allowed is 1 ... 2", e.getMessage());
        }
    }

    /**
     * Minimal concrete subclass that inherits all behaviour from AbstractValueField.
     */
    private static class MinimalValueField
            extends AbstractValueField
    {

        MinimalValueField(String type, String name, boolean isMandatory)
        {
            super(type, name, isMandatory);
        }

    }
}
