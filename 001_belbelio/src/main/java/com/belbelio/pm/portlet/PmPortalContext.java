/*
 * Extends the standard portal context with these additions. Name lookups turn a name into a
 * portlet mode or window state and are declared to throw the portlet API exceptions. Validity
 * checks test mode and state objects. It also exposes the user attribute mapper, the available
 * content types, and enumerations of the supported modes and states.
 */
package com.belbelio.pm.portlet;

import com.belbelio.pm.user.AttributeMapper;

import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * The portal context which provides information to the portlet about its portal environment.
 */
public interface PmPortalContext extends javax.portlet.PortalContext {

    PortletMode getPortletMode(String name) throws PortletModeException;

    WindowState getWindowState(String name) throws WindowStateException;

    boolean isValidWindowState(WindowState windowState);

    boolean isValidPortletMode(PortletMode portletMode);

    AttributeMapper getUserAttributeMapper();

    Set<String> getAvailableContentTypes();

    Enumeration<PortletMode> getSupportedPortletModes();

    Enumeration<WindowState> getSupportedWindowStates();

}
