package com.belbelio.pm.portlet;

/**
 * Hash codes can collide, so distinct loaders aren't guaranteed distinct keys.
 */
public interface PmPortletSession extends javax.portlet.PortletSession {

    /**
     * The session key includes the hash code of the class loader, so each deployment uses its own key.
     */
    String SESSION_KEY = PmPortletSession.class.getName()
        + "_" + PmPortletSession.class.getClassLoader().hashCode();

    boolean isValid();

}
