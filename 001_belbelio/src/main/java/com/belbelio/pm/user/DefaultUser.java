/*
 * Holds a user's login, permissions and attribute values. The public constructor copies the given
 * permissions and attributes into new collections, which fixes the set of attribute names: reading
 * or writing a name not present at construction throws IllegalArgumentException. Two users count
 * as equal when their logins are equal, whatever their permissions or attributes.
 */
package com.belbelio.pm.user;

import com.belbelio.libs.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultUser implements MutableUser {

	private static final long serialVersionUID = 603L;

	private String _login;
	private Set<String> _permissions;
	private Map<String, Object> _attributes;

	DefaultUser() {}

	public DefaultUser(String login, Map<String, ?> attributes, Set<String> permissions) {
		_login = login;
		_permissions = new HashSet<String>(permissions);
		_attributes = new HashMap<String, Object>(attributes);
	}

	/**
	 * Builds fresh copies of the source's collections through the public constructor, so changes
	 * to the copy's attributes do not reach the source.
	 */
	protected DefaultUser(DefaultUser source) {
		this(source._login, source._attributes, source._permissions);
	}

	@Override
	public String getLogin() {
		return _login;
	}

	@Override
	public Set<String> getPermissions() {
		return _permissions;
	}

	@Override
	public void setPermissions(Set<String> permissions) {
		if (permissions == null) {
			throw new IllegalArgumentException("permissions must not be null");
		}
		// The given set is wrapped, not copied: callers cannot change it through getPermissions,
		// but later changes to the passed set still show through. Permissions set by the
		// constructor stay a modifiable copy instead.
		_permissions = Collections.unmodifiableSet(permissions);
	}

	@Override
	public Object getAttribute(String name) {
		if (! _attributes.containsKey(name)) {
			throw new IllegalArgumentException("Unknown attribute: " + name);
		}
		return _attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (! _attributes.containsKey(name)) {
			throw new IllegalArgumentException("Unknown attribute: " + name);
		}
		_attributes.put(name, value);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (! (other instanceof DefaultUser)) {
			return false;
		}
		// Only the login is compared, so any two DefaultUser instances, subclasses included, with
		// login "ann" are equal.
		return _login.equals(((DefaultUser) other)._login);
	}

	@Override
	public int hashCode() {
		return _login.hashCode();
	}

	@Override
	public String toString() {
		return Util.getClassName(getClass()) + "[" + _login + ", " + _permissions + ", " + _attributes
		+ "]";
	}
}
