/*
 * Holds a login and a flat map of user attributes, and converts them into the generated WSRP v1
 * UserContext type. Dotted attribute keys are split level by level: filterMap keeps the keys under
 * one prefix and strips it, and each create method reads its leaf keys or recurses into the next
 * prefix. For example, "user.home-info.telecom.mobile.number" passes through "user.",
 * "home-info.", "telecom." and "mobile." and ends as the number of the home mobile TelephoneNum.
 * Empty sub-maps become null parts.
 */
package com.belbelio.pm.wsrp;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oasis.names.tc.wsrp.v1.types.Contact;
import oasis.names.tc.wsrp.v1.types.EmployerInfo;
import oasis.names.tc.wsrp.v1.types.Online;
import oasis.names.tc.wsrp.v1.types.PersonName;
import oasis.names.tc.wsrp.v1.types.Postal;
import oasis.names.tc.wsrp.v1.types.Telecom;
import oasis.names.tc.wsrp.v1.types.TelephoneNum;
import oasis.names.tc.wsrp.v1.types.UserProfile;

public class UserContext {
    private final String _login;
    private final Map<String, String> _userInfo;

    /**
     * A null map is replaced by an empty immutable map, so the other methods never see null
     * userInfo.
     */
    public UserContext(String login, Map<String, String> userInfo) {
        _login = login;
        _userInfo = (userInfo == null) ?
            Collections.<String, String>emptyMap() :
            userInfo;
    }

    /**
     * Only the login and the user profile are filled; the other two arguments are passed as null.
     */
    oasis.names.tc.wsrp.v1.types.UserContext toWsrpType() {
        return new oasis.names.tc.wsrp.v1.types.UserContext(
            _login,
            null,
            createUserProfile(_userInfo),
            null);
    }

    /**
     * An empty map gives no profile at all, but a non-empty map without any "user." keys still
     * yields a UserProfile whose parts are all null.
     */
    private UserProfile createUserProfile(Map<String, String> userInfo) {
        if (userInfo.isEmpty()) {
            return null;
        }

        Map<String, String> attributes = filterMap(userInfo, "user.");
        return new UserProfile(
            createPersonName(filterMap(attributes, "name.")),
            createCalendar(attributes.get("bdate")),
            getGender(attributes.get("gender")),
            createEmployerInfo(filterMap(attributes, "employer-info.")),
            createContact(filterMap(attributes, "home-info.")),
            createContact(filterMap(attributes, "business-info.")),
            null);
    }

    /**
     * The gender value is passed through unchanged.
     */
    private static String getGender(String value) {
        return value;
    }

    /**
     * The birth date must be epoch milliseconds as a decimal string; Long.parseLong throws
     * NumberFormatException for anything else, and that propagates out of toWsrpType.
     */
    private static Calendar createCalendar(String value) {
        if (value == null) {
            return null;
        }
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(Long.parseLong(value));
        return result;
    }

    /**
     * Any of the six name parts may be null when its key is missing.
     */
    private static PersonName createPersonName(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new PersonName(
            attributes.get("prefix"),
            attributes.get("given"),
            attributes.get("family"),
            attributes.get("middle"),
            attributes.get("suffix"),
            attributes.get("nickname"),
            null);
    }

    private static EmployerInfo createEmployerInfo(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new EmployerInfo(
            attributes.get("employer"),
            attributes.get("department"),
            attributes.get("jobtitle"),
            null);
    }

    /**
     * Used for both home-info and business-info; each part reads its own sub-prefix under the
     * given map.
     */
    private static Contact createContact(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new Contact(
            createPostal(filterMap(attributes, "postal.")),
            createTelecom(filterMap(attributes, "telecom.")),
            createOnline(filterMap(attributes, "online.")),
            null);
    }

    private static Postal createPostal(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new Postal(
                attributes.get("name"),
                attributes.get("street"),
                attributes.get("city"),
                attributes.get("stateprov"),
                attributes.get("postalcode"),
                attributes.get("country"),
                attributes.get("organization"),
                null);
    }

    /**
     * The four numbers share the same leaf keys under the telephone., fax., mobile. and pager.
     * prefixes.
     */
    private static Telecom createTelecom(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new Telecom(
                createTelephoneNum(filterMap(attributes, "telephone.")),
                createTelephoneNum(filterMap(attributes, "fax.")),
                createTelephoneNum(filterMap(attributes, "mobile.")),
                createTelephoneNum(filterMap(attributes, "pager.")),
                null);
    }

    private static TelephoneNum createTelephoneNum(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new TelephoneNum(
                attributes.get("intcode"),
                attributes.get("loccode"),
                attributes.get("number"),
                attributes.get("ext"),
                attributes.get("comment"),
                null);
    }

    private static Online createOnline(Map<String, String> attributes) {
        if (attributes.isEmpty()) {
            return null;
        }
        return new Online(
            attributes.get("email"),
            attributes.get("uri"),
            null);
    }

    /**
     * Returns a new map and leaves the input untouched; e.g. with prefix "name." the key
     * "name.given" becomes "given", while "nickname" is skipped.
     */
    private static Map<String, String> filterMap(Map<String, String> attributes, String keyPrefix) {
        Map<String, String> result = new HashMap<String, String>();
        for (String key : attributes.keySet()) {
            if (key.startsWith(keyPrefix)) {
                result.put(key.substring(keyPrefix.length()), attributes.get(key));
            }
        }
        return result;
    }

    /**
     * Both hashCode and equals use login and user info, so two contexts for the same login with
     * different attributes differ.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + _login.hashCode();
        result = PRIME * result + _userInfo.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final UserContext other = (UserContext) obj;
        if (!_login.equals(other._login)) {
            return false;
        }
        if (!_userInfo.equals(other._userInfo)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "userContext for " + _login + _userInfo;
    }
}
