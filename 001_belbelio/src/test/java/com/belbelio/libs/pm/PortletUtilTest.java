/*
 * Checks that parseNestedContent, given null as its second argument, reads an XML properties
 * document whose declaration names no encoding and returns entry a as "1".
 */
package com.belbelio.libs.pm;

import junit.framework.TestCase;

/**
 * Properties parsed from a portlet's nested content.
 */
public class PortletUtilTest extends TestCase {

    public void testXmlWithDeclarationWithoutEncoding() {
        assertEquals("1", PortletUtil.parseNestedContent(
                "<?xml version=\"1.0\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"a\">1</entry></properties>", null)
                .getProperty("a"));
    }
}
