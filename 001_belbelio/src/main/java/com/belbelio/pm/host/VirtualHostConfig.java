package com.belbelio.pm.host;

import com.belbelio.pm.InvalidRequestException;

import java.io.IOException;

/**
 * Extends MultipleHostConfig so it offers the method getHostContext(internalPath).
 */
public class VirtualHostConfig extends MultipleHostConfig {

	/**
	 * This method returns the hostcontext of a given path.
	 */
	@Override
	public HostContext getHostContext(String internalPath) throws IOException,
			InvalidRequestException {
		// Returns the first match found; the set has no defined iteration order.
		for (HostContext context : getAllHostContexts()) {
			if (startsWith(context.getInternalPathPrefix(), internalPath)) {
				return context;
			}
		}
		throw new InvalidRequestException("no host context for path: " + internalPath);
	}


	@Override
	protected void createContextMap() throws IOException {
		_contextMap = new ContextMap(getPropertiesSource().getProperties(), true);
	}

	/**
	 * This Method checks the prefix of a given HostContext 
	* @param prefix Prefix of a given hostcontext before "/" 
	* @param path Path to check the prefix with
	 * @return True if path starts with prefix else it return false.
	 */
	private static boolean startsWith(String prefix, String path) {
		// Matches whole path segments: prefix "/news" accepts "/news" and "/news/a" but not
		// "/newsletter".
		return path.startsWith(prefix)
				&& (path.length() == prefix.length() || path.charAt(prefix.length()) == '/');
	}
}
