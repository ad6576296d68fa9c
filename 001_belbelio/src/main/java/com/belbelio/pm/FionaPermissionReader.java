/*
 * Reads a permission list with one entry per line. Each line is trimmed, blank lines are skipped
 * and duplicates collapse in the set.
 */
package com.belbelio.pm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

public class FionaPermissionReader implements PermissionReader {

    @Override
    public Set<String> fetchPermissions(Reader in) throws IOException {
        BufferedReader lineReader;
        if (in instanceof BufferedReader) {
            lineReader = (BufferedReader) in;
        } else {
            lineReader = new BufferedReader(in);
        }
        Set<String> permissions = new HashSet<String>();
        try {
            String line = null;
            while ((line = lineReader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    permissions.add(line);
                }
            }
        } finally {
            // The reader is closed even when the caller passed it in, and any error from closing
            // it is ignored.
            try {
                lineReader.close();
            } catch (IOException ignored) {
            }
        }
        return permissions;
    }

}
