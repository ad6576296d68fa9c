package com.belbelio.pm;

import com.belbelio.libs.util.Path;

/**
 * Maps resource paths to the paths that hold their permissions.
 */
public interface PermissionResolver {
    /**
     * Returns the path to the permission.
     * 
     * @param path the path to a resource
     * @return the path that holds the permission to the given resource.
     */
    public Path getPermissionPath(Path path);

    /**
     * @return path prefix returned by this resolver
     */
    public Path getPath(Path path);
}
