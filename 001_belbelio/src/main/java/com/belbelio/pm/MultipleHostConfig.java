/*
 * Finds the HostContext for an incoming request, URI or URL by building a ContextId from its
 * scheme, host and port and looking that id up in a ContextMap loaded from the properties source.
 * The map is built when Spring calls afterPropertiesSet, and every lookup goes through
 * getContextMap, which rebuilds it whenever the source reports a change.
 */
package com.belbelio.pm;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.pm.host.ContextId;
import com.belbelio.pm.host.ContextMap;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;

/**
 * Configuration for a single host or multiple hosts that determines the portal
 * host context.
 */
public class MultipleHostConfig extends AbstractHostConfig implements InitializingBean {

  protected ContextMap _contextMap;

  /**
   * Spring calls this once all properties are set, so the map is ready before the first lookup.
   */
  public void afterPropertiesSet() throws IOException {
    createContextMap();
  }

  public Set getAllHostContexts() throws IOException {
    return getContextMap().getAllHostContexts();
  }

  protected void createContextMap() throws IOException {
    _contextMap = new ContextMap(getPropertiesSource().getProperties(), false);
  }

  public HostContext getHostContext(HttpServletRequest request)
    throws IOException, InvalidRequestException {
      ContextId id = new ContextId(request.getScheme(), HttpUtil.getServerName(request), HttpUtil.getServerPort(request));
      return getContextMap().getHostContext(id);
  }

  public HostContext getHostContext(URI uri) throws IOException, InvalidRequestException {
    ContextId id = new ContextId(uri.getScheme(), uri.getHost(), (uri.getPort() == -1 ? HttpUtil.getDefaultPort(HttpUtil.isSecure(uri.getScheme())) : uri.getPort()));
    return getContextMap().getHostContext(id);
  }

  public HostContext getHostContext(URL url) throws IOException, InvalidRequestException {
    // Applies the same default-port rule as the URI overload, reading the scheme from the URL
    // protocol.
    ContextId id = new ContextId(url.getProtocol(), url.getHost(), (url.getPort() == -1 ? HttpUtil.getDefaultPort(HttpUtil.isSecure(url.getProtocol())) : url.getPort()));
    return getContextMap().getHostContext(id);
  }


  /**
   * Rebuilds the map if it was never created or the properties source has changed, so edits to the
   * properties take effect on the next lookup.
   */
  ContextMap getContextMap() throws IOException {
    if (_contextMap == null || getPropertiesSource().hasChanged())
      createContextMap();
    return _contextMap;
  }

  public HostContext getHostContext(String internalPath) throws IOException, InvalidRequestException {
    // TODO to be implemented
    throw new UnsupportedOperationException("getHostContext not implemented");
  }
}
