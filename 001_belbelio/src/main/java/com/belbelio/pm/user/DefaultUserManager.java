/*
 * Builds users from a user directory: the directory's attributes for a login become the user's
 * attributes and its groups become the user's permissions, wrapped in a DefaultUser. The directory
 * must be set, by constructor or setter, before any fetch, since each fetch calls it directly. All
 * public fetches run in read-only transactions.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class DefaultUserManager implements UserManager {

	private UserDirectory _directory;

	public DefaultUserManager(UserDirectory directory) {
		_directory = directory;
	}

	public DefaultUserManager() {
		this(null);
	}

	public void setUserDirectory(UserDirectory directory) {
		_directory = directory;
	}

	public UserDirectory getUserDirectory() {
		return _directory;
	}

	@Transactional(readOnly = true)
	public User fetchUser(String login, String password) throws AuthenticationException, PortalException {
		// authenticate throws on a wrong password, so the lookup below runs only after the
		// credentials pass.
		_directory.authenticate(login, password);
		return fetchUser(login);
	}

	@Transactional(readOnly = true)
	public User fetchUser(String login) throws AuthenticationException, PortalException {
		Map<String, ?> attributes = _directory.fetchAttributes(login);
		Set<String> permissions = _directory.fetchGroups(login);
		// A null from either lookup means the directory does not know the login;
		// DummyUserDirectory, for example, returns null attributes and null groups for a login it
		// has never stored.
		if ((attributes != null) && (permissions != null)) {
			return new DefaultUser(login, attributes, permissions);
		}
		throw new AuthenticationException("unknown login: " + login);
	}

	@Transactional(readOnly = true)
	public Set<? extends User> fetchUsers(Map<String, ?> attributes) throws PortalException {
		// Every search key must be an attribute name the directory knows; searching by {mail} when
		// the directory knows only {name} throws IllegalArgumentException naming [mail].
		assertValidAttributeNames(attributes.keySet());
		return fetchUsers(_directory.findLogins(attributes));
	}

	protected Set<? extends User> fetchUsers(Set<String> logins) throws PortalException {
		Set<User> users = new HashSet<User>();
		// Each login is fetched on its own, one pair of directory lookups per user found.
		for (String login : logins) {
			users.add(fetchUser(login));
		}
		return users;
	}

	private void assertValidAttributeNames(Set<String> names) {
		Set<String> illegalNames = new HashSet<String>(names);
		illegalNames.removeAll(_directory.getAttributeNames());
		if (! illegalNames.isEmpty()) {
			throw new IllegalArgumentException("illegal attribute names: " + illegalNames);
		}
	}
}
