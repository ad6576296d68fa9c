/*
 * Holds one rendered result, with its MIME type, markup and preferred title, together with the
 * portlet mode and window state it was rendered for. A caller checks isValid against the next
 * request before reusing it. Validity needs an unexpired entry and an equal mode and state. The
 * set method refreshes the same object in place or invalidates it.
 */
package com.belbelio.pm.portlet;

import java.io.IOException;

import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.WindowState;

/**
 * Stores the markup of portlets to reuse them later.
 */
public class MarkupCache {
    private PortletMode _portletMode;
    private WindowState _windowState;
    private String _mimeType;
    private String _markup;
    private String _preferredTitle;
    private CacheControl _cacheControl;
    /**
     * Only consulted when there is no cache control: such markup serves a single read, since
     * getMarkup sets this flag and isExpired then reports true.
     */
    private boolean _hasBeenUsed;

    protected MarkupCache(
        String mimeType, String markup, PortletMode portletMode, WindowState windowState, 
        String preferredTitle, CacheControl cacheControl) {
        _portletMode = portletMode;
        _windowState = windowState;
        _mimeType = mimeType;
        _markup = markup;
        _preferredTitle = preferredTitle;
        _cacheControl = cacheControl;
        _hasBeenUsed = false;
    }

    public boolean isValid(RenderRequest request) {
        return !isExpired()
            && _portletMode.equals(request.getPortletMode())
            && _windowState.equals(request.getWindowState());
    }

    private boolean isExpired() {
        // without cacheControl, valid exactly for current request
        if (_cacheControl == null) {
            return _hasBeenUsed;
        }
        return _cacheControl.isExpired();
    }

    public String getPreferredTitle() {
        return _preferredTitle;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public String getMarkup() throws IOException {
        _hasBeenUsed = true;
        return _markup;
    }

    protected void set(MarkupCache cache) {
        // Invalidation: with the cache control gone and the used flag set, isExpired returns true,
        // so isValid fails until set is called with a new cache.
        if (cache == null) {
            _cacheControl = null;
            _hasBeenUsed = true;
        } else {
            _portletMode = cache._portletMode;
            _windowState = cache._windowState;
            _mimeType = cache._mimeType;
            _markup = cache._markup;
            _preferredTitle = cache._preferredTitle;
            _cacheControl = cache._cacheControl;
            _hasBeenUsed = false;
        }
    }
}
