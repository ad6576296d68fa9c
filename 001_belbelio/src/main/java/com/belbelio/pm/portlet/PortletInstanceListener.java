package com.belbelio.pm.portlet;

/**
 * Notified when a portlet session adds a portlet instance, or removes one or lets it expire.
 */
public interface PortletInstanceListener {

    void added(PortletInstance instance);

    void removed(PortletInstance instance);

}
