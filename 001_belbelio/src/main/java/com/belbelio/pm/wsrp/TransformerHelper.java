/*
 * Static conversions between the generated WSRP v1 types and this package's types. Arrays of
 * portlet and item descriptions become lists, names become custom portlet modes and window states
 * with any "wsrp:" prefix removed, and modes and states turn back into prefixed strings. Null
 * input arrays yield empty results, except that transformItemDescriptionList passes null through
 * for the create methods to handle.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.CustomPortletMode;
import com.belbelio.pm.portlet.CustomWindowState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.xml.namespace.QName;

import oasis.names.tc.wsrp.v1.types.ItemDescription;

abstract class TransformerHelper {
    static List<PortletDescription> transformPortletDescriptionList(
            oasis.names.tc.wsrp.v1.types.PortletDescription[] source) {
        if (source == null) {
            return Collections.emptyList();
        }

        List<PortletDescription> result = new ArrayList<PortletDescription>();
        for (int i = 0; i < source.length; i++) {
            result.add(new PortletDescription(source[i]));
        }
        return result;
    }

    static String[] transformItemDescriptionList(ItemDescription[] source) {
        // Keeps null as null, so the createPortletModes and createWindowStates methods return an
        // empty set for it.
        if (source == null) {
            return null;
        }

        String[] result = new String[source.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = source[i].getItemName();
        }
        return result;
    }

    /**
     * Each name is stripped of a leading "wsrp:" before CustomPortletMode.create, so "wsrp:view"
     * and "view" give the same name; the HashSet keeps one of any modes that are equal.
     */
    static Set<PortletMode> createPortletModes(String[] names) {
        if (names == null) {
            return Collections.emptySet();
        }

        Set<PortletMode> result = new HashSet<PortletMode>();
        for (int i = 0; i < names.length; i++) {
            result.add(CustomPortletMode.create(removeWsrpNamespace(names[i])));
        }
        return result;
    }

    static Set<WindowState> createWindowStates(String[] names) {
        if (names == null) {
            return Collections.emptySet();
        }

        Set<WindowState> result = new HashSet<WindowState>();
        for (int i = 0; i < names.length; i++) {
            result.add(CustomWindowState.create(removeWsrpNamespace(names[i])));
        }
        return result;
    }

    /**
     * Only a leading "wsrp:" is removed: "wsrp:edit" becomes "edit", while "abc:edit" and null
     * pass through unchanged.
     */
    static String removeWsrpNamespace(String name) {
        if (name != null && name.startsWith("wsrp:")) {
            name = name.substring("wsrp:".length());
        }
        return name;
    }

    /**
     * A null Boolean counts as false.
     */
    static boolean getBoolean(Boolean value) {
        return (value == null) ? false : value.booleanValue();
    }

    /**
     * Each string is passed whole as the language argument of the Locale constructor; a null array
     * gives an empty set.
     */
    static Set<Locale> transformLocales(String[] locales) {
        Set<Locale> result = new HashSet<Locale>();
        if (locales != null) {
            for (int i = 0; i < locales.length; i++) {
                result.add(new Locale(locales[i]));
            }
        }
        return result;
    }

    /**
     * Custom modes give their QName as namespace URI, colon, then local part; any other mode gets
     * the "wsrp:" prefix, e.g. the standard view mode yields "wsrp:view", which
     * removeWsrpNamespace turns back into "view". Null gives null.
     */
    static String toString(PortletMode mode) {
        if (mode instanceof CustomPortletMode) {
            QName name = ((CustomPortletMode) mode).getName();
            return name.getNamespaceURI() + ":" + name.getLocalPart();
        }
        else {
            return (mode != null) ?
                "wsrp:" + mode.toString() :
                null;
        }
    }

    static String toString(WindowState state) {
        if (state instanceof CustomWindowState) {
            QName name = ((CustomWindowState) state).getName();
            return name.getNamespaceURI() + ":" + name.getLocalPart();
        }
        else {
            return (state != null) ?
                "wsrp:" + state.toString() :
                null;
        }
    }
}
