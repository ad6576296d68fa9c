package com.belbelio.pm.host;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.InvalidRequestException;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;

/**
 * <p>Implementation of {@link HostConfig} looking up host contexts in a properties file.<br/>
 * In this implementation only one hostcontext is allowed.</p>
 * 
 * <b>Properties file</b> The properties are read with keys of the form
 * &lt;scheme&gt;.host, &lt;scheme&gt;.port and &lt;scheme&gt;.enable, plus locales.
 */
public class SingleHostConfig extends AbstractHostConfig implements InitializingBean {

	private RootContext _context;

	public void afterPropertiesSet() throws IOException {
		createContext();
	}

	public Set<HostContext> getAllHostContexts() {
		// Holds null until afterPropertiesSet or a lookup has run, and is not refreshed here on a
		// property change.
		return Collections.<HostContext>singleton(_context);
	}

	/**
	* @return HostContext of the class
	* @param request The HttpServletRequest 
	* @throws InvalidRequestException Problem with request
 	* @throws IOException Problem reading the config file
	*/
	public HostContext getHostContext(HttpServletRequest request)
			throws InvalidRequestException, IOException {
		// Only the secure flag of the request is used; host and port are not compared.
		return getHostContext(request.isSecure());
	}	

	/** {@inheritDoc} */
	public HostContext getHostContext(URI uri) throws InvalidRequestException, IOException {
		return getHostContext(isSecure(uri));
	}

	/** {@inheritDoc} */
	public HostContext getHostContext(URL url) throws InvalidRequestException, IOException {
		return getHostContext(isSecure(url));
	}

	/**
	* Check if given scheme in {@code secure} is enabled in hostcontext 
	**/
	private HostContext getHostContext(boolean secure)
			throws InvalidRequestException, IOException {
		RootContext root = getContext();
		// Any host that reaches the server gets this context; only the scheme must be enabled.
		if (!root.isEnabled(secure)) {
			throw new InvalidRequestException("invalid scheme: " + HttpUtil.getScheme(secure));
		}
		return root;
	}

	/** 
	 * Single host config does not support an internal prefix
	 * The hostcontext will be return in any case
	 * @param internalPath The path of the request
	 * @return The return will be always the hostcontext of the instance
	 */
	public HostContext getHostContext(String internalPath) throws IOException {
		// Unlike the other lookups, this skips the check for an enabled scheme.
		return getContext();
	}

	private RootContext getContext() throws IOException {
		// Recreated when the source reports a change, so edited properties take effect on the next
		// lookup.
		if (_context == null || getPropertiesSource().hasChanged()) {
			createContext();
		}
		return _context;
	}

	private void createContext() throws IOException {
		_context = new RootContext(getPropertiesSource().getProperties());
	}

	/// Auxiliary Methods

	private static boolean isSecure(URI uri) {
		return HttpUtil.isSecure(uri.getScheme());
	}

	private static boolean isSecure(URL url) {
		return HttpUtil.isSecure(url.getProtocol());
	}
}
