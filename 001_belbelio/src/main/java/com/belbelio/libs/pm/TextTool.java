/*
 * Looks up localized strings in a ResourceBundle and optionally formats them with MessageFormat.
 * Every overload goes through get(String), which turns a null key or a missing key into null, so
 * callers test for null instead of catching exceptions.
 */
package com.belbelio.libs.pm;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextTool {
	
    /**
     * <pre>key = "text"
     * <code>.get()</code> = {@link #get(String)}
     * <code>.get({arguments})</code> = {@link #get(String, Object[])}
     * </pre>
     */
	public static final String VELOCITY_KEY = "text";
	
	//__________________________________________________________________________
	private static Log _log = LogFactory.getLog(TextTool.class);
	
	//__________________________________________________________________________
	private ResourceBundle _bundle;
	
	//__________________________________________________________________________
    public TextTool(ResourceBundle bundle) {
        _bundle = bundle;
    }
	
	//__________________________________________________________________________
	public String get(String key, String defaultValue) {
	    String result = get(key);
		return result==null ? defaultValue : result;
	}
	
	//__________________________________________________________________________
	public String get(String key) {
		try {
            return key==null ? null : _bundle.getString(key);
		}
		catch (MissingResourceException e) {
			// A missing key is logged and becomes null, which the defaulting and formatting
			// overloads rely on.
			_log.error(e);
			return null;
		}
	}
	
	//__________________________________________________________________________
    public String get(String key, Object[] arguments) {
        String result = get(key);
        return result==null ? null : MessageFormat.format(result, arguments);
    }

    //__________________________________________________________________________
    public String get(String key, String defaultValue, Object[] arguments) {
        String result = get(key, defaultValue);
        // The default value is formatted too, so a default like "{0} left" with arguments {3}
        // yields "3 left"; null comes back only when both the key lookup and the default are null.
        return result==null ? null : MessageFormat.format(result, arguments);
    }
}
