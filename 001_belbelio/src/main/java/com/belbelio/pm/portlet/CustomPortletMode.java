package com.belbelio.pm.portlet;

import javax.portlet.PortletMode;
import javax.xml.namespace.QName;

/**
 * Extended {@link PortletMode} with a XML namespace, so the default portlet
 * modes 'view', 'edit' and 'help' can be amended with custom modes like, for
 * example, project specific portlet modes.
 * <p>
 * Custom modes are parsed from strings in the following format:
 * 'namespace:portletModeName'.
 */
public class CustomPortletMode extends PortletMode {

    public static final PortletMode[] DEFAULT_PORTLET_MODES = new PortletMode[] {
        VIEW, EDIT, HELP
    };

    private final String _namespace;


    /**
     * Converts a {@link String} to corresponding {@link PortletMode}.
     * A string containing a ':' yields a new {@link CustomPortletMode} split at
     * the last ':' into namespace and name; otherwise the string representation
     * of a default portlet mode is transformed to the corresponding singleton
     * instance, any other value to a new {@link PortletMode}.
     */
    public static PortletMode create(String string) {
        // Splits at the last ':' so the namespace may itself contain colons. For example
        // "urn:x:mymode" gives namespace "urn:x" and name "mymode".
        int separatorIndex = string.lastIndexOf(':');
        return separatorIndex == -1 ? getInstance(string) : new CustomPortletMode(
                string.substring(0, separatorIndex), string.substring(separatorIndex + 1));
    }

    /**
     * Transforms a portlet mode to its string representation.
     */
    public static String toString(PortletMode mode) {
        // A custom mode yields the "namespace:name" form that create parses.
        if (mode instanceof CustomPortletMode) return ((CustomPortletMode) mode)._namespace + ":" + mode;
        else return (mode != null) ? mode.toString() : null;
    }


    private static PortletMode getInstance(String string) {
        // Returns the shared constants for the default modes, so callers comparing against VIEW,
        // EDIT or HELP get the same instances.
        if (PortletMode.VIEW.toString().equals(string)) return PortletMode.VIEW;
        else if (PortletMode.EDIT.toString().equals(string)) return PortletMode.EDIT;
        else if (PortletMode.HELP.toString().equals(string)) return PortletMode.HELP;
        else return new PortletMode(string);
    }

    public CustomPortletMode(String namespace, String portletModeName) {
        super(portletModeName);
        _namespace = namespace;
    }


    /**
     * The local part is the mode name taken from the superclass's toString().
     */
    public QName getName() {
        return new QName(_namespace, toString());
    }
}
