/*
 * An UnsupportedMarkupException that carries a list of mime types; the message-only constructor
 * leaves the list null, so getMimeTypes can return null.
 */
package com.belbelio.pm.wsrp;

import java.util.List;

public class UnsupportedMimeTypeException extends UnsupportedMarkupException {
    private static final long serialVersionUID = -1173033005968456314L;

    private final List<String> _mimeTypes;
    
    public UnsupportedMimeTypeException(String message, List<String> mimeTypes) {
        super(message);
        _mimeTypes = mimeTypes;
    }

    public UnsupportedMimeTypeException(String message) {
        this(message, null);
    }

    public List<String> getMimeTypes() {
        return _mimeTypes;
    }
}
