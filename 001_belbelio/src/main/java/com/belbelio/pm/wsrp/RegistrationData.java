/*
 * Describes this consumer for WSRP registration: its name, agent string, the modes and window
 * states the portal context supports, and fixed user scopes. toWsrpType copies only the name,
 * agent and method-get flag into the WSRP v1 type, so the lists are not part of it.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.libs.version.Version;
import com.belbelio.pm.portlet.PmPortalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

public class RegistrationData {
	/**
	 * Arrays.asList gives a fixed-size list, and getConsumerUserScopes returns this same shared
	 * instance.
	 */
	public static final List<String> USER_SCOPES = Arrays.asList("wsrp:standard", "wsrp:minimal");
	private final String _name;
	private final PmPortalContext _context;

	public RegistrationData(String name, PmPortalContext context) {
		_name = name;
		_context = context;
	}

	public String getConsumerName() {
		return _name;
	}

	public String getConsumerAgent() {
		return Version.getProductName() + "." + Version.getMajorVersion();
	}

	public boolean isMethodGetSupported() {
		return false;
	}

	/**
	 * Builds a new list on each call and prefixes every portal mode, so view becomes wsrp:view.
	 * Window states below follow the same scheme.
	 */
	public List<String> getConsumerModes() {
		List<String> modes = new ArrayList<String>();
		Enumeration<PortletMode> e = _context.getSupportedPortletModes();
		while (e.hasMoreElements()) {
			PortletMode mode = e.nextElement();
			modes.add("wsrp:" + mode.toString());
		}
		return modes;
	}

	public List<String> getConsumerWindowStates() {
		List<String> states = new ArrayList<String>();
		Enumeration<WindowState> e = _context.getSupportedWindowStates();
		while (e.hasMoreElements()) {
			WindowState state = e.nextElement();
			states.add("wsrp:" + state.toString());
		}
		return states;
	}

	public List<String> getConsumerUserScopes() {
		return USER_SCOPES;
	}

	public List<String> getConsumerUserProfileData() {
		return Collections.emptyList();
	}

	protected oasis.names.tc.wsrp.v1.types.RegistrationData toWsrpType() {
		oasis.names.tc.wsrp.v1.types.RegistrationData result =
				new oasis.names.tc.wsrp.v1.types.RegistrationData();
		result.setConsumerAgent(getConsumerAgent());
		result.setConsumerName(getConsumerName());
		result.setMethodGetSupported(isMethodGetSupported());
		return result;
	}
}
