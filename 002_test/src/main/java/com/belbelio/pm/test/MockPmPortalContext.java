/*
 * Extends the Spring mock portal context with name lookups and validity checks for portlet modes
 * and window states, a user attribute mapper and a settable set of content types. Each lookup or
 * check walks a fresh enumeration of the supported modes or states given to the constructor, so
 * only those can be found or counted valid. The no-argument constructor supplies the default modes
 * and states and a mapper over an empty map, which maps no attribute name and so yields null for
 * every lookup.
 */
package com.belbelio.pm.test;

import com.belbelio.pm.portlet.CustomPortletMode;
import com.belbelio.pm.portlet.CustomWindowState;
import com.belbelio.pm.portlet.PmPortalContext;
import com.belbelio.pm.user.AttributeMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

import org.springframework.mock.web.portlet.MockPortalContext;

/**
 * Mock implementation of a specific live portal context. Fill it with all
 * values your code needs.
 *
 * @see com.belbelio.pm.portlet.PmPortalContext
 */
public class MockPmPortalContext extends MockPortalContext implements PmPortalContext {

    private final AttributeMapper _userAttributeMapper;

    /**
     * Starts as the single type text/html and can be replaced through setAvailableContentTypes.
     */
    private Set<String> _availableContentTypes;


    /**
     * Creates a mock portal context with default portlet modes, window states
     * and an empty attribute mapper.
     */
    public MockPmPortalContext() {
        this(
            Arrays.asList(CustomPortletMode.DEFAULT_PORTLET_MODES),
            Arrays.asList(CustomWindowState.DEFAULT_WINDOW_STATES),
            new MockAttributeMapper(Collections.<String, String>emptyMap()));
    }

    /**
     * Creates a mock portal context with explicit portlet modes, window states
     * and an attribute mapper.
     */
    public MockPmPortalContext(
        List<PortletMode> supportedPortletModes, List<WindowState> supportedWindowStates,
        AttributeMapper userAttributeMapper)
    {
        // The superclass keeps the supported lists that the enumeration loops below walk.
        super(supportedPortletModes, supportedWindowStates);
        _userAttributeMapper = userAttributeMapper;
        _availableContentTypes = Collections.singleton("text/html");
    }


    public PortletMode getPortletMode(String name) throws PortletModeException {
        for (Enumeration<PortletMode> e = getSupportedPortletModes();
             e.hasMoreElements();)
        {
            PortletMode mode = e.nextElement();
            // Compares the mode's string form with String.equals, so the requested name must match
            // it exactly, including case.
            if (mode.toString().equals(name)) {
                return mode;
            }
        }
        // Reached when no supported mode matched; the exception carries a new mode built from the
        // requested name.
        throw new PortletModeException("Unsupported portlet mode", new PortletMode(name));
    }

    public WindowState getWindowState(String name) throws WindowStateException {
        for (Enumeration<WindowState> e = getSupportedWindowStates();
             e.hasMoreElements();)
        {
            WindowState state = e.nextElement();
            // Same exact string match as for portlet modes.
            if (state.toString().equals(name)) {
                return state;
            }
        }
        // Reached when no supported state matched; the exception carries a new state built from
        // the requested name.
        throw new WindowStateException("Unsupported window state", new WindowState(name));
    }

    public boolean isValidPortletMode(PortletMode portletMode) {
        for (Enumeration<PortletMode> e = getSupportedPortletModes();
             e.hasMoreElements();)
        {
            PortletMode mode = e.nextElement();
            // Uses PortletMode.equals on the objects rather than comparing string forms as
            // getPortletMode does.
            if (mode.equals(portletMode)) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidWindowState(WindowState windowState) {
        for (Enumeration<WindowState> e = getSupportedWindowStates();
             e.hasMoreElements();)
        {
            WindowState state = e.nextElement();
            // Uses WindowState.equals on the objects, as the portlet mode check does.
            if (state.equals(windowState)) {
                return true;
            }
        }
        return false;
    }

    /** Extended visibility. */
    @Override
    public Enumeration<PortletMode> getSupportedPortletModes() {
        return super.getSupportedPortletModes();
    }

    /** Extended visibility. */
    @Override
    public Enumeration<WindowState> getSupportedWindowStates() {
        return super.getSupportedWindowStates();
    }

    public AttributeMapper getUserAttributeMapper() {
        return _userAttributeMapper;
    }

    public Set<String> getAvailableContentTypes() {
        return _availableContentTypes;
    }

    /**
     * Sets the content types, which will be returned within
     * {@link #getAvailableContentTypes()}.
     */
    public void setAvailableContentTypes(Set<String> availableContentTypes) {
        // Stores the given set as is without copying, so later changes to it show through
        // getAvailableContentTypes.
        _availableContentTypes = availableContentTypes;
    }

}
