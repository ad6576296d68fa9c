package com.belbelio.pm.test;

import com.belbelio.pm.user.AttributeMapper;
import com.belbelio.pm.user.User;

import java.util.Map;
import java.util.Set;

/**
 * Attribute mapper through a map of portlet attribute names and falon user
 * attribute names.
 */
public class MockAttributeMapper implements AttributeMapper {

    /** A map of portlet attribute names and user attribute names. */
    private final Map<String, String> _mapping;


    /**
     * Creates an attribute mapper through the given mapping.
     *
     * @param mapping  a map of portlet attribute names and falon user
     *                 attribute names
     */
    public MockAttributeMapper(Map<String, String> mapping) {
        // The map is kept as given, not copied, so later changes to it show through this mapper.
        _mapping = mapping;
    }


    /**
     * Returns null when the name has no mapping or when the user rejects the mapped key with
     * IllegalArgumentException. A mapped value that is not a String fails the cast.
     */
    public String getAttribute(User user, String name) {
        String key = _mapping.get(name);
        if (key == null) {
            return null;
        }
        try {
            return (String) user.getAttribute(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Set<String> getAttributeNames() {
        return _mapping.keySet();
    }

}
