package com.belbelio.pm;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

/**
 * Read permissions from permission string.
 */
public interface PermissionReader {
    /**
     * Returns the permission names found in the reader's text.
     */
    public Set<String> fetchPermissions(Reader in) throws IOException;
}
