package com.belbelio.pm.portlet.request;

import com.belbelio.pm.portlet.PortalContext;
import com.belbelio.pm.user.DefaultUser;
import com.belbelio.pm.user.SimpleAttributeMapper;
import com.belbelio.pm.user.TelecomAttributeMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import junit.framework.TestCase;

/**
 * A portlet's USER_INFO through the portal context's mapper: the portal's mappers, and the user
 * attributes that portlet.xml declares.
 */
public class AttributeMapperTest extends TestCase {

    private static final String PHONE = "user.business-info.telecom.telephone";

    public void testUserInfo() {
        Properties mapping = new Properties();
        mapping.setProperty("user.name.given", "realName");
        mapping.setProperty("user.home-info.online.email", "email");
        mapping.setProperty(PHONE, "phone");
        mapping.setProperty("user.department", "department");
        SimpleAttributeMapper simple = new SimpleAttributeMapper();
        simple.setMapping(mapping);
        Set<String> declared = new HashSet<String>(Arrays.asList("user.name.given", "user.department",
                PHONE + ".intcode", PHONE + ".loccode", PHONE + ".number", PHONE + ".ext"));
        PortalContext context = new PortalContext(Collections.<String>emptySet(), Collections.<String>emptySet(),
                new TelecomAttributeMapper(simple), declared, Collections.singleton("text/html"));
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("realName", "Alice");
        attributes.put("email", "alice@localhost");
        attributes.put("phone", "+49 30 123-45");

        Map<String, String> info = new UserInfo(
                new DefaultUser("alice", attributes, Collections.<String>emptySet()), context.getUserAttributeMapper());
        assertEquals(declared, info.keySet());
        assertEquals("Alice", info.get("user.name.given"));
        assertEquals("49", info.get(PHONE + ".intcode"));
        assertEquals("30", info.get(PHONE + ".loccode"));
        assertEquals("123", info.get(PHONE + ".number"));
        assertEquals("45", info.get(PHONE + ".ext"));
        // not declared
        assertNull(info.get("user.home-info.online.email"));
        // declared, but not an attribute of the user
        assertNull(info.get("user.department"));
    }
}
