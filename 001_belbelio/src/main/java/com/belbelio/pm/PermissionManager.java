/*
 * Supplies the permission names that guard a path; PermissionFilter treats an empty set as
 * unrestricted and an IOException as a 403.
 */
package com.belbelio.pm;

import com.belbelio.libs.util.Path;

import java.io.IOException;
import java.util.Set;

public interface PermissionManager {
    public Set<String> getPermissions(Path path) throws IOException;
}
