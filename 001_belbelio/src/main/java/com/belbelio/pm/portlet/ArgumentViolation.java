package com.belbelio.pm.portlet;

/**
 * Exception thrown if a requirement from the portlet specification (JSR 168) is
 * violated. The {@link ArgumentViolation#getMessage()} contains the assertion
 * and further details when its value is printed.
 */
public class ArgumentViolation extends IllegalArgumentException {

    private static final long serialVersionUID = -1431081490335229767L;

    public ArgumentViolation(String assertion, String description) {
        super(getMessage(assertion, description));
    }

    /**
     * Static so the same text can be built without throwing. For example ("A", "x") gives
     * "violation of portlet specification 1.0, assertion 'A': x".
     */
    public static String getMessage(String assertion, String description) {
        return "violation of portlet specification 1.0, assertion '"
                + assertion + "': " + description;
    }

}
