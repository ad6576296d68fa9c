/*
 * Resolves the host context for a request, URI or URL by scheme, host and port through a
 * ContextMap, built from the properties source when Spring calls afterPropertiesSet. Before every
 * lookup the map is rebuilt if the source reports a change, and createContextMap is protected so a
 * subclass can build the map differently, as VirtualHostConfig does.
 */
package com.belbelio.pm.host;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.InvalidRequestException;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;

/** An implementation of {@link HostConfig} that supports multiple host contexts. */
public class MultipleHostConfig extends AbstractHostConfig implements InitializingBean {

	protected ContextMap _contextMap;


	public void afterPropertiesSet() throws IOException {
		createContextMap();
	}

	public Set<HostContext> getAllHostContexts() throws IOException {
		return getContextMap().getAllHostContexts();
	}

	protected void createContextMap() throws IOException {
		// Needs setConfigFile or setProperties to have run first.
		_contextMap = new ContextMap(getPropertiesSource().getProperties(), false);
	}

	/** {@inheritDoc} */
	public HostContext getHostContext(HttpServletRequest request)
			throws IOException, InvalidRequestException {
		ContextId id = new ContextId(
				request.getScheme(), HttpUtil.getServerName(request), HttpUtil.getServerPort(request));
        return getContextMap().getHostContext(id);
    }

	/** {@inheritDoc} */
	public HostContext getHostContext(URI uri) throws IOException, InvalidRequestException {
		// A port of -1 means none was given, so it is replaced by the scheme's default port to
		// match contexts configured with that port.
		ContextId id = new ContextId(
				uri.getScheme(), uri.getHost(),
				uri.getPort() == -1
						? HttpUtil.getDefaultPort(HttpUtil.isSecure(uri.getScheme()))
						: uri.getPort());
        return getContextMap().getHostContext(id);
    }

	/** {@inheritDoc} */
	public HostContext getHostContext(URL url) throws IOException, InvalidRequestException {
		ContextId id = new ContextId(
				url.getProtocol(), url.getHost(),
				url.getPort() == -1
						? HttpUtil.getDefaultPort(HttpUtil.isSecure(url.getProtocol()))
						: url.getPort());
        return getContextMap().getHostContext(id);
    }

	/** {@inheritDoc} */
	public HostContext getHostContext(String internalPath) throws IOException, InvalidRequestException {
		throw new UnsupportedOperationException("getHostContext not implemented");
	}


	ContextMap getContextMap() throws IOException {
		// Rebuilding replaces the whole map, so contexts returned earlier are not updated.
		if (_contextMap == null || getPropertiesSource().hasChanged()) {
			createContextMap();
		}
		return _contextMap;
	}

}
