/*
 * Resolves a request path to a host context by matching internal path prefixes on whole segments,
 * and builds its context map from the configured properties.
 */
package com.belbelio.pm;

import com.belbelio.pm.host.ContextMap;

import java.io.IOException;
import java.util.Iterator;

public class VirtualHostConfig extends MultipleHostConfig {

    public HostContext getHostContext(String path) throws IOException, InvalidRequestException {
        for (Iterator i = getAllHostContexts().iterator(); i.hasNext();) {
            HostContext context = (HostContext) i.next();
            // The first matching context in iteration order wins.
            if (startsWith(context.getInternalPathPrefix(), path)) return context;
        }
        throw new InvalidRequestException("no host context for path");
    }

    @Override
    protected void createContextMap() throws IOException {
        _contextMap = new ContextMap(getPropertiesSource().getProperties(), true);
    }

    /**
     * For example, prefix "/a" matches "/a" and "/a/b" but not "/ab".
     */
    private static boolean startsWith(String prefix, String path) {
        return path.startsWith(prefix) && (path.length() == prefix.length()
            || path.charAt(prefix.length()) == '/');
    }

}
