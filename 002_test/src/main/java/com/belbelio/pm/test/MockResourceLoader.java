/*
 * Spring resource loader that serves byte arrays registered through setResource by exact path.
 * Paths that are not registered fall back to the default lookup.
 */
package com.belbelio.pm.test;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class MockResourceLoader extends DefaultResourceLoader {

    private Map<String, byte[]> _bytesByPath = new HashMap<String, byte[]>();

    @Override
    protected Resource getResourceByPath(String path) {
        byte[] bytes = _bytesByPath.get(path);
        // A path registered with a null array behaves as if it were never registered.
        if (bytes == null) return super.getResourceByPath(path);

        return new ByteArrayResource(bytes, path);
    }

    public void setResource(String path, byte[] resource) {
        // Registering the same path again replaces the earlier bytes.
        _bytesByPath.put(path, resource);
    }

}
