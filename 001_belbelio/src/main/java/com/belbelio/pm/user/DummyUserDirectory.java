/*
 * Keeps users in memory: a map from login to attribute map, a map from login to group set, and the
 * set of allowed attribute names. afterPropertiesSet must run after the setters: it checks that
 * the password attribute is allowed, strips names outside the allowed set from every preset user,
 * and gives each login that appears only in the group map an empty attribute map so it counts as
 * an existing user. Without a password attribute, a password is accepted when it equals the login.
 */
package com.belbelio.pm.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

public class DummyUserDirectory implements MutableUserDirectory, InitializingBean {

	private Set<String> _attributeNames;
	private Map<String, Map<String, Object>> _attributes;
	private Map<String, Set<String>> _groups;

	private String _passwordAttributeName;

	public DummyUserDirectory() {
		_attributeNames = new HashSet<String>();
		_attributes = new HashMap<String, Map<String, Object>>();
		_groups = new HashMap<String, Set<String>>();
		_passwordAttributeName = null;
	}

	public void setAttributeNames(Set<String> attributeNames) {
		_attributeNames = attributeNames;
	}

	public void setAttributes(Map<String, Map<String, Object>> attributes) {
		_attributes = attributes;
	}

	public void setGroups(Map<String, Set<String>> groups) {
		_groups = groups;
	}

	public void setPasswordAttributeName(String passwordAttributeName) {
		_passwordAttributeName = passwordAttributeName;
	}

	public void afterPropertiesSet() {
		// The password attribute must be allowed, otherwise attribute cleaning would drop it from
		// every user and no password could ever match.
		if (_passwordAttributeName != null && ! _attributeNames.contains(_passwordAttributeName)) {
			throw new IllegalStateException("Property passwordAttributeName has to be part of attributeNames");
		}
		for (Iterator<Map.Entry<String, Map<String, Object>>> i = _attributes.entrySet().iterator();
				i.hasNext();) {
			Map.Entry<String, Map<String, Object>> entry = i.next();
			entry.setValue(cleanAttributes(entry.getValue()));
		}
		for (Iterator<String> i = _groups.keySet().iterator(); i.hasNext();) {
			String login = i.next();
			Map<String, ?> attributes = _attributes.get(login);
			if (attributes == null) {
				// The empty map marks the login as existing for fetchAttributes, fetchGroups and
				// updateGroups; updateAttributes replaces it rather than writing into it.
				_attributes.put(login, Collections.<String, Object> emptyMap());
			}
		}
	}

	public void authenticate(String login, String password) throws AuthenticationException {
		String value;
		// With no password attribute, login "bob" authenticates with password "bob".
		if (_passwordAttributeName == null) {
			value = login;
		}
		else {
			Map<String, ?> attributes = _attributes.get(login);
			value = attributes == null ? null : (String) attributes.get(_passwordAttributeName);
		}
		// A login without attributes or without a stored password leaves value null, so the check
		// fails and the login is refused.
		if (! password.equals(value)) {
			throw new AuthenticationException("login and password must be equal");
		}
	}

	public Set<String> fetchGroups(String login) {
		Set<String> groups = _groups.get(login);
		// A known user without a group entry gets an empty set; a login absent from both maps gets
		// null, which DefaultUserManager treats as an unknown login.
		return (groups == null) && _attributes.containsKey(login) ? Collections.<String> emptySet()
		        : groups;
	}

	public Set<String> fetchMembers(String group) {
		Set<String> members = new HashSet<String>();
		for (Iterator<Map.Entry<String, Set<String>>> i = _groups.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Set<String>> entry = i.next();
			// Scans every login's group set, so the cost grows with the number of users.
			if (entry.getValue().contains(group)) {
				members.add(entry.getKey());
			}
		}
		return members;
	}

	public Map<String, Object> fetchAttributes(String login) {
		Map<String, Object> attributes = fetchAttributesInternal(login);
		if (attributes != null) {
			// Adds each missing allowed name with a null value; allowed {name, mail} and stored
			// {name=Ann} give {name=Ann, mail=null}.
			fillAttributes(attributes);
		}
		return attributes;
	}

	private Map<String, Object> fetchAttributesInternal(String login) {
		Map<String, Object> attributes = _attributes.get(login);
		if (attributes != null) {
			// A copy is returned so that filling in nulls and caller changes leave the stored map
			// untouched.
			return new HashMap<String, Object>(attributes);
		}
		else {
			return null;
		}
	}

	private void fillAttributes(Map<String, Object> attributes) {
		for (Iterator<String> i = getAttributeNames().iterator(); i.hasNext();) {
			String name = i.next();
			if (! attributes.containsKey(name)) {
				attributes.put(name, null);
			}
		}
	}

	public Set<String> findLogins(Map<String, ?> attributes) {
		// Starts from every login and removes those that do not match, so an empty criteria map
		// returns all users.
		Set<String> result = new HashSet<String>(_attributes.keySet());
		for (Iterator<String> i = result.iterator(); i.hasNext();) {
			Map<String, Object> userAttributes = fetchAttributesInternal(i.next());
			if ((userAttributes == null) || ! attributeMatch(userAttributes, attributes)) {
				i.remove();
			}
		}
		return result;
	}

	private boolean attributeMatch(Map<String, Object> current, Map<String, ?> expected) {
		for (Map.Entry<String, ?> entry : expected.entrySet()) {
			Object value = current.get(entry.getKey());
			// A null expected value matches an attribute that is either absent or null.
			if (entry.getValue() == null) {
				if (value != null) {
					return false;
				}
			}
			else {
				if (! entry.getValue().equals(value)) {
					return false;
				}
			}
		}
		return true;
	}

	public Set<String> getAttributeNames() {
		return _attributeNames;
	}

	public void createUser(String login, Map<String, ?> attributes) throws UserExistsException {
		if (_attributes.containsKey(login)) {
			// Duplicate logins are rejected; a new user keeps only the allowed attribute names.
			throw new UserExistsException(login, null);
		}
		_attributes.put(login, cleanAttributes(attributes));
	}

	public void deleteUser(String login) {
		_attributes.remove(login);
		_groups.remove(login);
	}

	public void updateAttributes(String login, Map<String, ?> attributes) {
		// Replaces the whole attribute map, so names left out of the argument are dropped, and an
		// unknown login is stored as a new user.
		_attributes.put(login, cleanAttributes(attributes));
	}

	private Map<String, Object> cleanAttributes(Map<String, ?> attributes) {
		Map<String, Object> result = new HashMap<String, Object>(attributes);
		// retainAll on the key set removes every entry whose name is not allowed.
		result.keySet().retainAll(_attributeNames);
		return result;
	}

	public void updateGroups(String login, Set<String> groups) {
		if (_attributes.containsKey(login)) {
			// The set is stored as given, without copying, and logins without attributes are
			// ignored.
			_groups.put(login, groups);
		}
	}

	public void addUser(User user) {
		Set<String> groups = user.getPermissions();
		if (groups != null) {
			// Groups are copied here, before the attributes are read; a DefaultUser lacking one of
			// the allowed names throws IllegalArgumentException below, after its groups are
			// already stored.
			_groups.put(user.getLogin(), new HashSet<String>(groups));
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (Iterator<String> i = _attributeNames.iterator(); i.hasNext();) {
			String name = i.next();
			attributes.put(name, user.getAttribute(name));
		}
		_attributes.put(user.getLogin(), attributes);
	}
}
