/*
 * Maps a file path to the hidden permission file beside it and back again, e.g. index.html to
 * .index.html.perm.
 */
package com.belbelio.pm;

import com.belbelio.libs.util.Path;

public class FionaPermissionResolver implements PermissionResolver {

    private static final String PERMISSION_PREFIX = ".";

    private static final String PERMISSION_EXTENSION = "perm";

    private static final String PERMISSION_SUFFIX = "." + PERMISSION_EXTENSION;


    @Override
    public Path getPermissionPath(Path path) {
        String name = path.getName();
        // Paths without a name or an extension get no permission file.
        if (name == null || path.getExtension() == null) {
            return null;
        }
        return path.replaceName(getPermissionFilename(name));
    }

    private static String getPermissionFilename(String filename) {
        return PERMISSION_PREFIX + filename + PERMISSION_SUFFIX;
    }

    @Override
    public Path getPath(Path permissionPath) {
        String name = permissionPath.getName();
        if (name == null || !name.startsWith(PERMISSION_PREFIX)
                || !permissionPath.getExtension().equals(PERMISSION_EXTENSION)) {
            return null;
        }
        // One leading and five trailing characters are stripped, so ".index.html.perm" (16
        // characters) goes through substring(1, 11) and becomes "index.html".
        return permissionPath.replaceName(getFilename(name));
    }

    private static String getFilename(String permissionFilename) {
        return permissionFilename.substring(PERMISSION_PREFIX.length(),
                permissionFilename.length() - PERMISSION_SUFFIX.length());
    }

}
