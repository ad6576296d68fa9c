/*
 * Maps each scheme, host and port combination to the host context of the publication configured
 * for it, built once from the properties. Publications are found by key prefix, and each gets one
 * context registered under both its plain and secure ids.
 */
package com.belbelio.pm.host;

import com.belbelio.pm.InvalidRequestException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ContextMap {

	private static Log _log = LogFactory.getLog(ContextMap.class);

	private Map<ContextId, HostContext> _contexts;


	ContextMap(Properties properties, boolean virtual) {
		_log.debug("properties: " + properties + ", virtual=" + virtual);
		_contexts = fetchContexts(properties, virtual);
		_log.debug("contexts: " + _contexts);
	}

	public HostContext getHostContext(ContextId id) throws InvalidRequestException {
		HostContext context = _contexts.get(id);
		if (context == null) {
			throw new InvalidRequestException("invalid host, port or scheme: " + id.asUrl());
		}
		return context;
	}

	public Set<HostContext> getAllHostContexts() {
		// Copying into a set removes the duplicate left by registering one context under two ids.
		return Collections.unmodifiableSet(new HashSet<HostContext>(_contexts.values()));
	}


	private static Map<ContextId, HostContext> fetchContexts(
			Properties props, boolean virtual) {
		Map<ContextId, HostContext> result = new HashMap<ContextId, HostContext>();
		Iterator<String> i = getPublicationNames(props).iterator();
		while (i.hasNext()) {
			String name = i.next();
			AbstractHostContext context = virtual
					? new VirtualHostContext(props, name)
					: new SingleHostContext(props, name);
			result.put(context.getId(false), context);
			result.put(context.getId(true), context);
		}
		// A disabled scheme yields a null id, so the puts above file the context under the null
		// key, which this removes.
		result.remove(null);
		return result;
	}

	private static Set<String> getPublicationNames(Properties properties) {
		Set<String> result = new HashSet<String>();
		Iterator<?> i = properties.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			String name = getPublicationName(key);
			if (name != null) {
				result.add(name);
			}
		}
		return result;
	}

	private static String getPublicationName(String key) {
		int dotPos = key.indexOf('.');
		// dotPos > 0 skips keys without a dot and keys starting with a dot, so "shop.http.host"
		// names shop while ".http.host" names no publication.
		return dotPos > 0 ? key.substring(0, dotPos) : null;
	}

}
