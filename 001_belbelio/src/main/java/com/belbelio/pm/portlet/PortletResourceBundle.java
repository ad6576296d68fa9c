package com.belbelio.pm.portlet;

import com.belbelio.pm.portlet.config.PortletInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Resource bundle of a portlet. It looks a key up in its own entries (or in the given bundle),
 * and then in its parent, e.g. the external bundle before the inline portlet-info texts.
 */
public class PortletResourceBundle extends ResourceBundle {

    public static final String TITLE = "javax.portlet.title";
    public static final String SHORT_TITLE = "javax.portlet.short-title";
    public static final String KEYWORDS = "javax.portlet.keywords";

    private final ResourceBundle _bundle;
    private final Map<String, Object> _entries = new HashMap<String, Object>();

    /**
     * The default bundle: the portlet name is the title.
     */
    public PortletResourceBundle(String portletName) {
        this((ResourceBundle) null, null);
        _entries.put(TITLE, portletName);
    }

    /**
     * Keys of the bundle come first, then those of the parent.
     */
    public PortletResourceBundle(ResourceBundle bundle, ResourceBundle parent) {
        _bundle = bundle;
        setParent(parent);
    }

    /**
     * Title, short title and keywords of the portlet info; texts it lacks come from the parent.
     */
    public PortletResourceBundle(PortletInfo info, ResourceBundle parent) {
        this((ResourceBundle) null, parent);
        put(TITLE, info.getTitle());
        put(SHORT_TITLE, info.getShortTitle());
        put(KEYWORDS, info.getKeywords());
    }

    private void put(String key, String value) {
        if (value != null) {
            _entries.put(key, value);
        }
    }

    protected Object handleGetObject(String key) {
        if (_bundle != null && _bundle.containsKey(key)) {
            return _bundle.getObject(key);
        }
        return _entries.get(key);
    }

    public Enumeration<String> getKeys() {
        Set<String> keys = new HashSet<String>(_entries.keySet());
        if (_bundle != null) {
            keys.addAll(_bundle.keySet());
        }
        if (parent != null) {
            keys.addAll(parent.keySet());
        }
        return Collections.enumeration(keys);
    }

}
