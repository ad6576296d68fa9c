/*
 * Presents a user's attributes as a read-only Map whose keys come from the attribute mapper and
 * whose values are looked up through it on every access, never stored. Mutating methods throw
 * UnsupportedOperationException. Entries from entrySet fetch their value only when getValue is
 * called.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.user.AttributeMapper;
import com.belbelio.pm.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UserInfo implements Map<String, String> {
	private final User _user;
	private final AttributeMapper _attributeMapper;

	UserInfo(User user, AttributeMapper attributeMapper) {
		_user = user;
		_attributeMapper = attributeMapper;
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("clear not allowed on user info");
	}

	@Override
	public boolean containsKey(Object key) {
		// An attribute that is named but has a null value counts as absent.
		return get(key) != null;
	}

	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("containsValue not implemented");
	}

	public Set<Map.Entry<String,String>> entrySet() {
		Set<Map.Entry<String,String>> entries = new LinkedHashSet<Map.Entry<String,String>>();
		// A LinkedHashSet keeps the entries in the order the mapper gives the names.
		for (String key: _attributeMapper.getAttributeNames())
			entries.add(new Entry(key));
		return Collections.unmodifiableSet(entries);
	}

	public String get(Object key) {
		// A key that is not a String fails here with ClassCastException.
		return _attributeMapper.getAttribute(_user, (String)key);
	}

	public boolean isEmpty() {
		return _attributeMapper.getAttributeNames().isEmpty();
	}

	public Set<String> keySet() {
		// The set is returned as the mapper gives it, without the unmodifiable wrapper that
		// entrySet and values apply.
		return _attributeMapper.getAttributeNames();
	}

	public String put(String key, String value) {
		throw new UnsupportedOperationException("put not allowed on user info");
	}

	public void putAll(Map<? extends String, ? extends String> map) {
		throw new UnsupportedOperationException("putAll not allowed on user info");
	}

	public String remove(Object key) {
		throw new UnsupportedOperationException("remove not allowed on user info");
	}

	public int size() {
		return _attributeMapper.getAttributeNames().size();
	}

	public Collection<String> values() {
		// Values are read once here, so the returned list is a snapshot, unlike the entries from
		// entrySet.
		List<String> values = new ArrayList<String>(size());
		for (String key: _attributeMapper.getAttributeNames())
			values.add(get(key));
		return Collections.unmodifiableList(values);
	}
	
	private class Entry implements Map.Entry<String, String> {
		private final String _key;
		Entry(String key) {
			_key = key;
		}

		public String getKey() {
			return _key;
		}

		public String getValue() {
			return get(_key);
		}

		public String setValue(String value) {
			throw new UnsupportedOperationException("setValue not allowed on user info");
		}
		
	}
}
