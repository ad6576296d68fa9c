package com.belbelio.pm;

import com.belbelio.pm.host.HostContext;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps a request, URL, URI or origin string to its HostContext. All four lookups declare the same
 * exceptions, so callers handle every input form alike.
 */
public interface HostConfig {

    /**
     * @return a set of all host contexts
     */
    Set<HostContext> getAllHostContexts() throws IOException;

    /**
     * @return the configuration for the {@link HostContext} corresponding to the request URL
     */
    HostContext getHostContext(HttpServletRequest request)
            throws IOException, InvalidRequestException;

    /**
     * @return the configuration for the {@link HostContext} corresponding to the URL
     */
    HostContext getHostContext(URL url) throws IOException, InvalidRequestException;

    /**
     * @return the configuration for the {@link HostContext} corresponding to the URI
     */
    HostContext getHostContext(URI uri) throws IOException, InvalidRequestException;

    /**
     * @return the configuration for the {@link HostContext} corresponding to the given string
     */
    HostContext getHostContext(String origin) throws IOException, InvalidRequestException;

}
