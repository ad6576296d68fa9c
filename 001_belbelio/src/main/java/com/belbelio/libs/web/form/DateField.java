/*
 * Date field read from three request parameters, name.day, name.month and name.year, and exposed
 * as one string "day.month.year". The constructor installs a validator that range-checks each part
 * and then asks a non-lenient calendar whether the day exists in that month and year. getDate
 * hides the value after a failed init, while getValue rebuilds it from the parts, and setValue
 * splits such a string back into them.
 */
package com.belbelio.libs.web.form;

import com.belbelio.libs.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.portlet.ActionRequest;

public class DateField extends AbstractField implements ValueField {
    
    // ------------------------------------------------------------------------
    private static final String INVALID_DATE = "errorInvalidDate";


    // ------------------------------------------------------------------------
    static boolean isValidDate(String day, String month, String year) {
        try {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setLenient(false);
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Setting the first of the month lets the year and month alone decide the maximum;
            // e.g. day 29, month 2, year 2023 gives a maximum of 28 and returns false, while year
            // 2024 gives 29 and true.
            return Integer.parseInt(day) <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        catch (NumberFormatException e) {
            // Any non-numeric part makes the date invalid instead of throwing.
            return false;
        }
    }


    // ------------------------------------------------------------------------
    private String _day;
    private String _month;
    private String _year;


    // ------------------------------------------------------------------------
    public DateField(String name, boolean isMandatory) {
        super("date", name, isMandatory);
        setValidator(new DateFieldValidator());
    }


    // ------------------------------------------------------------------------
    public boolean isEmpty() {
        // Empty only when all three parts are empty, so a partly filled date is not empty and goes
        // to the validator, which rejects the missing parts.
        return Util.isEmpty(_day)
            && Util.isEmpty(_month)
            && Util.isEmpty(_year);
    }


    // ------------------------------------------------------------------------
    public String getDay() {
        return _day;
    }

    // ------------------------------------------------------------------------
    public String getMonth() {
        return _month;
    }

    // ------------------------------------------------------------------------
    public String getYear() {
        return _year;
    }

    // ------------------------------------------------------------------------
    public String getDate() {
        // Returns null after a failed validation, whereas getValue would still return the raw
        // parts.
        return hasError() ? null : getValue();
    }


    // ------------------------------------------------------------------------
    protected void update(ActionRequest request) {
        _day = request.getParameter(getName() + ".day");
        _month = request.getParameter(getName() + ".month");
        _year = request.getParameter(getName() + ".year");
        _log.debug("initialized: " + _day + ", " + _month + ", " + _year);
    }

    // ------------------------------------------------------------------------
    public String getValue() {
        // Parts are joined unchanged, e.g. "1", "02", "2024" gives "1.02.2024".
        return isEmpty() ? null : _day + "." + _month + "." + _year;
    }

    // ------------------------------------------------------------------------
    public void setValue(String value) {
        if (value == null) {
            _day = _month = _year = null;
        }
        else {
            String[] parts = value.split("\\.");
            // String.split drops trailing empty strings, so "1.2." yields two parts and is
            // rejected, while "1..2024" yields three parts with an empty month.
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid date: " + value);
            }
            _day = parts[0];
            _month = parts[1];
            _year = parts[2];
        }
    }


    // ------------------------------------------------------------------------
    private static class DateFieldValidator implements Validator {

        // --------------------------------------------------------------------
        public void validate(Field field) throws FormException {
            if (field instanceof DateField) {
                validate((DateField) field);
            }
            else {
                throw new IllegalArgumentException("must be date field");
            }
        }


        // --------------------------------------------------------------------
        private void validate(DateField field) throws FormException {
            assertValidDate(
                    field.getDay(), field.getMonth(), field.getYear());
        }

        // --------------------------------------------------------------------
        private void assertValidDate(
                String day, String month, String year) throws FormException {
            // The range checks run before isValidDate so the month is known to be 1 to 12 when the
            // calendar is set, and every failure raises the same INVALID_DATE key.
            assertNumberBetween(1, 31, day, INVALID_DATE);
            assertNumberBetween(1, 12, month, INVALID_DATE);
            assertNumberBetween(1900, 2100, year, INVALID_DATE);
            if (!isValidDate(day, month, year)) {
                throw new FormException(INVALID_DATE);
            }
        }

        // --------------------------------------------------------------------
        private void assertNumberBetween(
                int min, int max, String text, String errorKey) 
                throws FormException {
            try {
                int value = Integer.parseInt(text);
                if (value < min || value > max) {
                    throw new FormException(errorKey);
                }
            }
            catch (NumberFormatException e) {
                // A non-numeric or missing part is reported with the same key as an out-of-range
                // number.
                throw new FormException(errorKey);
            }
        }
    }

	@Override
	protected String valueToString() {
		// Used by toString, which therefore shows null for an empty or invalid date.
		return getDate();
	}

}
