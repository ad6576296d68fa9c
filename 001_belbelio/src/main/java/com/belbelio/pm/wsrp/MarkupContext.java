package com.belbelio.pm.wsrp;

import com.belbelio.pm.portlet.CacheControl;

/**
 * Markup of one portlet as the producer sent it: either a string or bytes in the charset named
 * by the mime type.
 */
public class MarkupContext {
    private final String _mimeType;
    private final String _markupString;
    private final byte[] _markupBinary;
    private final boolean _requiresUrlRewriting;
    private final String _preferredTitle;
    private final CacheControl _cacheControl;

    MarkupContext(oasis.names.tc.wsrp.v1.types.MarkupContext wsrpType) {
        _mimeType = wsrpType.getMimeType();
        _markupString = wsrpType.getMarkupString();
        _markupBinary = wsrpType.getMarkupBinary();
        _requiresUrlRewriting = TransformerHelper.getBoolean(wsrpType.getRequiresUrlRewriting());
        _preferredTitle = wsrpType.getPreferredTitle();
        // Without cache control the markup is valid for the current request only.
        _cacheControl = wsrpType.getCacheControl() == null
            ? null
            : new RemoteCacheControl(wsrpType.getCacheControl());
    }

    public String getMimeType() {
        return _mimeType;
    }

    public String getMarkupString() {
        return _markupString;
    }

    public byte[] getMarkupBinary() {
        return _markupBinary;
    }

    public boolean requiresUrlRewriting() {
        return _requiresUrlRewriting;
    }

    public String getPreferredTitle() {
        return _preferredTitle;
    }

    public CacheControl getCacheControl() {
        return _cacheControl;
    }
}
