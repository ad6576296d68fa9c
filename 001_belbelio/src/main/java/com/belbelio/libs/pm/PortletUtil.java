package com.belbelio.libs.pm;

import com.belbelio.pm.portlet.PmRenderRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.RenderRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for use in Infoparkmanager portlets.
 */

public class PortletUtil {

    private static final String XML_DECLARATION_UTF8 = "<?xml version='1.0' encoding='UTF-8'?>";
    /**
     * Captures the encoding value of an XML declaration, e.g. ISO-8859-1 from
     * encoding="ISO-8859-1". The whole matched declaration is then replaced.
     */
    private static final Pattern XML_CHARSET_PATTERN = Pattern.compile("<\\?xml.*encoding=['\"]([^\"]+)['\"].*\\?>");
	
	//__________________________________________________________________________
	private static final Log _log = LogFactory.getLog(PortletUtil.class);

	// __________________________________________________________________________
	protected PortletUtil() {}
    
    // __________________________________________________________________________
    /**
     * Parses properties from the nested content of the portlet container, and
     * stores them into an object of type {@link Properties}.
     * The nested content is either of the format specified for 
     * {@link Properties#load(java.io.InputStream)} (then parsed to properties directly),
     * or the format specified by {@link Properties#loadFromXML(InputStream)}. This decision
     * is based on the initial character of the data: If the first character is a '<', then
     * an XML document is expected.
     * The nested content can be enclosed in a <code>&lt;![CDATA[]]&gt;</code> - section
     * to specify Unicode keys or values.
     * If the nested content cannot be parsed, the problem is logged and the
     * properties parsed so far are returned.
     */
    public static Properties parseNestedContent(PmRenderRequest request) {
        // Parses without a fallback.
        return parseNestedContent(request.getNestedContent(), null);
    }
    
    // __________________________________________________________________________
    /**
     * Parses properties from the nested content of the portlet container, and
     * stores them into an object of type {@link Properties}.
     * The nested content is either of the format specified for 
     * {@link Properties#load(java.io.InputStream)} (then parsed to properties directly),
     * or the format specified by {@link Properties#loadFromXML(InputStream)}. This decision
     * is based on the initial character of the data: If the first character is a '<', then
     * an XML document is expected.
     * The nested content can be enclosed in a <code>&lt;![CDATA[]]&gt;</code> - section
     * to specify Unicode keys or values.
     * If the nested content cannot be parsed, the problem is logged and the
     * properties parsed so far are returned.
     * @param fallback
     * 			Properties file to which method calls will be redirected,
     * 			if the property cannot be found in the result.
     */
    public static Properties parseNestedContent(
    		String content,
    		Properties fallback
    ) {
		// Created even for null content, so callers always get a non-null result that defers to
		// the fallback.
		Properties properties = new Properties(fallback);
		if (content != null) {
			// The CDATA wrapper is removed before the first-character test, so wrapped XML is
			// still detected by its leading '<'.
			content = extractCData(content).trim();
        
	        _log.debug("Nested content: " + content);
			try {
				if (content.startsWith("<")) {
				    // The text is encoded as UTF-8 bytes below, so the declaration must name
				    // UTF-8. Otherwise the parser would decode the bytes with the declared
				    // charset.
				    content = adjustXmlDeclaration(content); 
					try {
						properties.loadFromXML(new ByteArrayInputStream(
								content.getBytes("UTF-8")));
					}
					catch (NoSuchMethodError e) {
						// Runtimes without Properties.loadFromXML raise NoSuchMethodError. Turning
						// it into IOException lets the catch below log it and return what was
						// parsed.
						throw new IOException(
								"XML properties format not supported");
					}
				}
				else {
					properties.load(
							new ByteArrayInputStream(
							content.getBytes("ISO-8859-1")));
				}
			}
			catch (IOException e) {
				// Parse failures are logged at info level and swallowed. Entries loaded before the
				// failure stay in the result.
				_log.info(
					"Cannot parse nested content: " + e.getMessage());
			}
		}
        
        return properties;
        
    }

    /**
     * Parses a set of nested content to a (string based) map.
     *
     * @param request render request from portlet
     * @return map with (string-based) content key-values
     */
    public static Map<String, Object> parseNestedParams(RenderRequest request) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The request must be a PmRenderRequest. Only parsed entries are copied, as no fallback is
        // set.
        for (Map.Entry entry : parseNestedContent((PmRenderRequest) request).entrySet()) {
            params.put((String)entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * Makes sure that the XML declaration has an encoding of "UTF-8".
     *
     * @param content the CDATA (see {@link #extractCData(String)}
     * @return the content, with XML declaration adapted if necessary
     */
    static String adjustXmlDeclaration(String content) {
        Matcher matcher = XML_CHARSET_PATTERN.matcher(content);
        // A declaration carrying an encoding is replaced, one without an encoding already means
        // UTF-8. Otherwise a UTF-8 declaration is prepended on its own line.
        if (matcher.find()) {
            content = matcher.replaceFirst(XML_DECLARATION_UTF8);
        } else if (!content.matches("(?s)<\\?xml\\s.*")) {
            content = XML_DECLARATION_UTF8 + "\n" + content;
        }
        return content;
    }

    /**
     * Returns the contents of an XML {@code <![CDATA[ ... ]]>} block.
     * 
     * Commonly used CDATA blocks can be also considered if they do not actually
     * hold XML data but span the whole nested content.
     * 
     * @param content the original content
     * @return the contents of the CDATA block if the content itself is a CDATA
     *            block, the original content otherwise
     */
    public static String extractCData(String content) {
        content = content.trim();
        // Both markers must be present after trimming. Since "<![CDATA[" ends with '[' and "]]>"
        // starts with ']', they cannot overlap and the substring range is never negative. Example:
        // "<![CDATA[ a=1 ]]>" gives "a=1".
        if (content.startsWith("<![CDATA[") && content.endsWith("]]>")) {
            content = content.substring("<![CDATA[".length(), content.length() - "]]>".length()).trim();
        }
        return content;
    }
}
