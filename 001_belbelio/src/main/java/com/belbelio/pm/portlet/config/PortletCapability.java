/*
 * Pairs one MIME type with a set of portlet mode names. The one-argument constructor sets the MIME
 * type to text/html, while the no-argument one leaves both values null until the setters run.
 */
package com.belbelio.pm.portlet.config;

import java.util.Set;

/**
 * Configuration class for a portlet capability: a MIME type and the portlet
 * modes supported for it.
 */
public class PortletCapability {
    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly.
     */
    String _mimeType;
    Set<String> _portletModes;

    public PortletCapability() {
    }

    public PortletCapability(Set<String> portletModeNames) {
        _mimeType = "text/html";
        _portletModes = portletModeNames;
    }


    public String getMimeType() {
        return _mimeType;
    }

    public void setMimeType(String mimeType) {
        _mimeType = mimeType;
    }

    public Set<String> getPortletModes() {
        return _portletModes;
    }

    public void setPortletModes(Set<String> portletModes) {
        _portletModes = portletModes;
    }

    public String toString() {
        return "PortletCapability[" +
                _mimeType + ", " +
                _portletModes +
                "]";
    }

}
