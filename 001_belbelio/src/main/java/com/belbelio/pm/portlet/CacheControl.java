package com.belbelio.pm.portlet;

import java.util.Date;

/**
 * Cache settings of a completed render. An expiration of -1 seconds means
 * the content never expires.
 */
public class CacheControl {

    protected final long _expires;

    protected CacheControl(int expires) {
        // -1 maps to the sentinel 0, which means never expires. The long cast avoids int overflow:
        // 3,000,000 s * 1000 exceeds the int range.
        _expires = (expires == -1) ? 0 : System.currentTimeMillis()
                + (1000 * (long) expires);
    }

    /**
     * Returns true if the object is expired or false if not. A cache setting of
     * 1 minute would return true 1 minute after this object was created.
     */
    public boolean isExpired() {
        // Expired only strictly after the expiry instant.
        return _expires == 0 ? false
                : (System.currentTimeMillis() - _expires) > 0;
    }

    @Override
    public String toString() {
        return "(" + new Date(_expires) + ")";
    }

}
