package com.belbelio.pm.portlet;

import javax.portlet.WindowState;
import javax.xml.namespace.QName;

/**
 * Extended {@link WindowState} with a XML namespace, so the default window
 * states 'normal', 'maximized' and 'minimized' can be amended with custom states.
 *
 * @see CustomPortletMode
 */
public class CustomWindowState extends WindowState {

    public static final WindowState[] DEFAULT_WINDOW_STATES = new WindowState[] {
        NORMAL, MAXIMIZED, MINIMIZED
    };

    private final String _namespace;


    /**
     * Converts a {@link String} to corresponding {@link WindowState}.
     * A string containing a ':' yields a new {@link CustomWindowState} split at
     * the last ':' into namespace and name; otherwise the string representation
     * of a default window state is transformed to the correspondent singleton
     * instance, any other value to a new {@link WindowState}.
     */
    public static WindowState create(String string) {
        // Splits at the last ':' so the namespace may itself contain colons. For example
        // "urn:x:wide" gives namespace "urn:x" and name "wide".
        int separatorIndex = string.lastIndexOf(':');
        return separatorIndex == -1 ? getInstance(string) : new CustomWindowState(
                string.substring(0, separatorIndex), string.substring(separatorIndex + 1));
    }

    /**
     * Transforms a window state to its string representation.
     */
    public static String toString(WindowState state) {
        // A custom state yields the "namespace:name" form that create parses.
        if (state instanceof CustomWindowState) return ((CustomWindowState) state)._namespace + ":" + state;
        else return (state != null) ? state.toString() : null;
    }


    private static WindowState getInstance(String string) {
        // Returns the shared constants for the default states, so callers comparing against
        // NORMAL, MAXIMIZED or MINIMIZED get the same instances.
        if (WindowState.NORMAL.toString().equals(string)) return WindowState.NORMAL;
        else if (WindowState.MAXIMIZED.toString().equals(string)) return WindowState.MAXIMIZED;
        else if (WindowState.MINIMIZED.toString().equals(string)) return WindowState.MINIMIZED;
        else return new WindowState(string);
    }

    public CustomWindowState(String namespace, String windowStateName) {
        super(windowStateName);
        _namespace = namespace;
    }


    /**
     * Returns the qualified name (namespace and window state name) of the window
     * state.
     */
    public QName getName() {
        // The local part is the state name taken from the superclass's toString().
        return new QName(_namespace, toString());
    }
}
