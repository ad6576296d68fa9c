package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Alternative implementation of a MutableUserDirectory using the java.util.prefs.Preferences
 * API.
 *
 */
@SuppressWarnings("unchecked")
public class FilesystemUserDirectory implements MutableUserDirectory, InitializingBean {

	private static Logger _log =
			Logger.getLogger(FilesystemUserDirectory.class);

	private static final String ATTRIBUTES_NODE = "attributes";
	private static final String GROUPS_NODE = "groups";

	private String _name;
	private Set _groups;
	private Set _attributeNames;
	private String _passwordAttributeName;
	private Preferences _preferences;

	/**
	 * Set the name of this directory.
	 * Must be set before afterPropertiesSet() is called.
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Set the names of all supported attributes.
	 * Must be set before afterPropertiesSet() is called.
	 */
	public final void setAttributeNames(Set attributeNames) {
		_attributeNames = Collections.unmodifiableSet(attributeNames);
	}

	/**
	 * Set the names of all supported groups.
	 * Must be set before afterPropertiesSet() is called.
	 */
	public final void setGroups(Set groups) {
		_groups = Collections.unmodifiableSet(groups);
	}

	/**
	 * Set the name of the attribute that contains the password.
	 */
	public final void setPasswordAttributeName(String passwordAttributeName) {
		_passwordAttributeName = passwordAttributeName;
	}

	// implements InitializingBean

	public void afterPropertiesSet() throws IllegalStateException, BackingStoreException {
		if (_name == null) {
			throw new IllegalStateException("missing property: name");
		}
		if (_attributeNames == null) {
			throw new IllegalStateException("missing property: attributeNames");
		}
		if (_groups == null) {
			throw new IllegalStateException("missing property: groups");
		}
		initialize();
	}

	/**
	 * Remove all users.
	 */
	public synchronized void reset() throws BackingStoreException {
		_preferences.removeNode();
		initialize();
	}

	// implements UserDirectory

	/**
	 * Set of all supported User attribute names.
	 */
	public final Set getAttributeNames() {
		return _attributeNames;
	}

	/**
	 * Check authentication info against backend.
	 * If $login is a valid account, its password is compared to $password.
	 * If the login does not exist or the password does not match, an AuthenticationException is thrown.
	 */
	public synchronized void authenticate(String login, String password)
			throws AuthenticationException, PortalException {
		_log.debug("authenticate: " + login);
		try {
			if (!existsLogin(login)) {
				throw new AuthenticationException("login does not exist: " + login);
			}
			if (_passwordAttributeName != null) {
				String realPassword = (String) (fetchAttributes(login).get(_passwordAttributeName));
				if (!password.equals(realPassword)) {
					throw new AuthenticationException("invalid password for login: " + login);
				}
			}
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Fetch the group memberships of the passed user.
	 */
	public synchronized Set fetchGroups(String login) throws PortalException {
		try {
			if (!existsLogin(login)) {
				return null;
			}
			return asSet(_preferences.node(login).node(GROUPS_NODE).keys());
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Find all users that are members of the passed group.
	 */
	public synchronized Set fetchMembers(String group) throws PortalException {
		try {
			Set result = new HashSet();
			String[] logins = _preferences.childrenNames();
			for (int i = 0; i < logins.length; i++) {
				if (_preferences.node(logins[i]).node(GROUPS_NODE).get(group, null) != null) {
					result.add(logins[i]);
				}
			}
			return result;
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Read the attributes of the passed user and return them.
	 */
	public synchronized Map fetchAttributes(String login) throws PortalException {
		try {
			if (!existsLogin(login)) {
				return null;
			}
			Map result = new HashMap();
			Preferences attributesNode = _preferences.node(login).node(ATTRIBUTES_NODE);
			for (Iterator i = _attributeNames.iterator(); i.hasNext(); ) {
				String name = (String) i.next();
				result.put(name, attributesNode.get(name, null));
			}
			return result;
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Find all users that match all given attributes.
	 */
	public synchronized Set findLogins(Map wantedAttributes) throws PortalException {
		try {
			Set result = new HashSet();
			Set wantedEntries = wantedAttributes.entrySet();
			String[] logins = _preferences.childrenNames();
			for (int i = 0; i < logins.length; i++) {
				Set loginEntries = fetchAttributes(logins[i]).entrySet();
				if (loginEntries.containsAll(wantedEntries)) {
					result.add(logins[i]);
				}
			}
			return result;
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	// implements MutableUserDirectory

	/**
	 * Creates a new user with the given properties.
	 */
	public synchronized void createUser(String login, Map attributes)
			throws PortalException {
		try {
			if (existsLogin(login)) {
				throw new IllegalArgumentException("login already exists: " + login);
			}
			assertValidAttributeNames(attributes);
			_log.debug("creating user: " + login);
			storeAttributes(login, attributes);
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Overwrites the attributes of the given user.
	 */
	public synchronized void updateAttributes(String login, Map attributes)
			throws PortalException {
		try {
			assertLoginExists(login);
			assertValidAttributeNames(attributes);
			storeAttributes(login, attributes);
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Overwrites the groups of the given user.
	 */
	public synchronized void updateGroups(String login, Set groups)
			throws PortalException {
		try {
			assertLoginExists(login);
			assertValidGroups(groups);
			storeGroups(login, groups);
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Deletes a user.
	 */
	public synchronized void deleteUser(String login)
			throws PortalException {
		_log.debug("deleting user: " + login);
		try {
			assertLoginExists(login);
			Preferences userNode = _preferences.node(login);
			userNode.removeNode();
			_preferences.flush();
		} catch (BackingStoreException e) {
			throw new PortalException(e);
		}
	}

	// custom methods

	protected void initialize() throws BackingStoreException {
		_preferences = Preferences.userNodeForPackage(FilesystemUserDirectory.class).node(_name);
		_preferences.flush();
		_log.info("initialized. name: " + _name);
	}

	protected void storeAttributes(String login, Map attributes)
			throws BackingStoreException {
		// only the attribute names are logged, the values may contain the password
		_log.debug("storing attributes: login="
				+ login + ", attributes=" + attributes.keySet());
		Preferences userNode = _preferences.node(login);
		Preferences attributesNode = userNode.node(ATTRIBUTES_NODE);
		attributesNode.clear();
		for (Iterator i = attributes.keySet().iterator(); i.hasNext(); ) {
			String name = (String) i.next();
			String value = (String) attributes.get(name);
			if (value != null) {
				attributesNode.put(name, value);
			}
		}
		_preferences.flush();
	}

	protected void storeGroups(String login, Set groups)
			throws BackingStoreException {
		_log.debug("storing groups: login="
				+ login + ", groups=" + groups);
		Preferences userNode = _preferences.node(login);
		Preferences groupsNode = userNode.node(GROUPS_NODE);
		groupsNode.clear();
		for (Iterator i = groups.iterator(); i.hasNext(); ) {
			String group = (String) i.next();
			groupsNode.put(group, group);
		}
		_preferences.flush();
	}

	private void assertValidAttributeNames(Map attributes) {
		Set illegalNames = new HashSet(attributes.keySet());
		illegalNames.removeAll(_attributeNames);
		if (!illegalNames.isEmpty()) {
			throw new IllegalArgumentException("illegal attribute names: " + illegalNames);
		}
	}

	private void assertValidGroups(Set groups) {
		Set illegalGroups = new HashSet(groups);
		illegalGroups.removeAll(_groups);
		if (!illegalGroups.isEmpty()) {
			throw new IllegalArgumentException("illegal groups: " + illegalGroups);
		}
	}

	private void assertLoginExists(String login) throws BackingStoreException {
		if (!existsLogin(login)) {
			throw new IllegalArgumentException("unknown login: " + login);
		}
	}

	private boolean existsLogin(String login) throws BackingStoreException {
		return _preferences.nodeExists(login);
	}

	private static final Set asSet(String[] values) {
		return new HashSet(Arrays.asList(values));
	}

}
