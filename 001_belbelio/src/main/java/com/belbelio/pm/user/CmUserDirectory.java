/*
 * Reads groups, group members and user attributes from a CM server over the XML API, and checks
 * login and password there. afterPropertiesSet validates host, port and token manager and builds
 * the shared config, so it must run before any other call. Per-user calls use a new client logged
 * in as that user, while member lookup uses one cached client logged in as root. All clients share
 * the same session id and token manager.
 */
package com.belbelio.pm.user;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.jif.cm.CMGroupProxyAccessor;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.pm.PortalException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

@SuppressWarnings("unchecked")
public class CmUserDirectory implements UserDirectory, InitializingBean {
	private String _cmHost;
	private int _cmPort;
	private TokenManager _tokenManager;
	private Set<String> _attributeNames;

	// derived
	private XMLAPIConfig _config;
	private CMGroupProxyAccessor _accessor;
	/**
	 * Computed once per class load from the current milliseconds modulo 1000, so the value can
	 * differ between loads; every client created here uses it.
	 */
	private static String SESSION_ID = "fiona-"
			+ String.valueOf(1789L * (System.currentTimeMillis() % 1000L) + 42L);

	public void setCmHost(String cmHost) {
		this._cmHost = cmHost;
	}

	public void setCmPort(int cmPort) {
		this._cmPort = cmPort;
	}

	public void setTokenManager(TokenManager manager) {
		_tokenManager = manager;
	}

	public void setAttributeNames(Set<String> attributes) {
		_attributeNames = attributes;
	}

	public Set<String> getAttributeNames() {
		return _attributeNames;
	}

	public void afterPropertiesSet() {
		if (_cmHost == null)
			throw new IllegalStateException("CM host has not been set");
		// A port of 0 counts as unset, since that is the int default.
		if (_cmPort == 0)
			throw new IllegalStateException("CM port has not been set");
		if (_tokenManager == null)
			throw new IllegalStateException("token manager has not been set");

		_config = new XMLAPIConfig("cm", "6", "2006", "pm");
		// With no names configured, fetchAttributes returns an empty map without any remote call.
		if (_attributeNames == null)
			_attributeNames = Collections.emptySet();
	}

	public void authenticate(String login, String password)
			throws AuthenticationException, PortalException {
		try {
			getAccessor(login).authenticate(login, password);
		} catch (XMLAPIAuthenticationException e) {
			throw new AuthenticationException(
					"verification of login/password failed", e);
		} catch (XMLAPIException e) {
			throw new PortalException(e);
		} catch (MalformedURLException e) {
			throw new PortalException(e);
		}
	}

	public Set<String> fetchGroups(String login) throws PortalException {
		try {
			return getAccessor(login).fetchGroups(login);
		} catch (XMLAPIAuthenticationException e) {
			// An authentication failure yields null rather than an empty set, so callers must tell
			// it apart from a user with no groups.
			return null;
		} catch (XMLAPIException e) {
			throw new PortalException(e);
		} catch (MalformedURLException e) {
			throw new PortalException(e);
		}
	}

	public Map<String, ?> fetchAttributes(String login) throws PortalException {
		if (_attributeNames.isEmpty())
			return Collections.emptyMap();
		try {
			Map<String, Object> attributes =
					getAccessor(login).mget(login,
							new ArrayList<String>(_attributeNames));
			// For example, if the server returns an empty string for one configured name, that key
			// stays in the map with a null value.
			clearEmptyAttributes(attributes);
			return attributes;
		} catch (XMLAPIAuthenticationException e) {
			// As in fetchGroups, an authentication failure returns null instead of throwing.
			return null;
		} catch (XMLAPIException e) {
			throw new PortalException(e);
		} catch (MalformedURLException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Changes values in place through the entry iterator, so no entry is removed and the map is
	 * never structurally modified during iteration.
	 */
	private void clearEmptyAttributes(Map<String, Object> attributes) {
		for (Iterator<Map.Entry<String, Object>> i = attributes.entrySet()
				.iterator(); i.hasNext();) {
			Map.Entry<String, Object> entry = i.next();
			Object value = entry.getValue();
			if (value instanceof String && ((String) value).length() == 0)
				entry.setValue(null);
		}
	}

	public Set<String> findLogins(Map<String, ?> attributes)
			throws PortalException {
		throw new UnsupportedOperationException("not implemented");
	}

	public Set<String> fetchMembers(String group) throws PortalException {
		try {
			// The group's "users" value is cast to a list of logins and copied into a set, which
			// drops duplicate logins.
			return new HashSet<String>((List<String>) getAccessor().get(group,
					"users"));
		} catch (XMLAPIException e) {
			throw new PortalException(e);
		}
	}

	private CMGroupProxyAccessor getAccessor() throws PortalException {
		// Created on first use and reused afterwards; a bad host or port surfaces here as a
		// PortalException.
		if (_accessor == null) {
			try {
				XMLAPIClient client = new XMLAPIClient(_cmHost, _cmPort);
				client.setTokenManager(_tokenManager);
				client.setSession(SESSION_ID);
				client.setLogin("root");
				_accessor = new CMGroupProxyAccessor(_config, client);
			} catch (MalformedURLException e) {
				throw new PortalException(e);
			}
		}
		return _accessor;
	}

	private CMUserProxyAccessor getAccessor(String login)
			throws MalformedURLException {
		// Unlike the group accessor this one is never cached, because each client carries the
		// given user's login.
		XMLAPIClient client = new XMLAPIClient(_cmHost, _cmPort);
		client.setTokenManager(_tokenManager);
		client.setSession(SESSION_ID);
		client.setLogin(login);
		return new CMUserProxyAccessor(_config, client);
	}
}
