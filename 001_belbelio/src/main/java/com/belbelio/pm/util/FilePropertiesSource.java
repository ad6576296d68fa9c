/*
 * Loads properties from a file on every request and reports edits to the file by polling its
 * modification time. The file is checked at most once per five seconds, and each change is
 * reported once.
 */
package com.belbelio.pm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilePropertiesSource implements PropertiesSource {
    //-- constants -----------------------------------------------------------

    private static final int MODIFICATION_CHECK_INTERVAL = 5000;

    //-- members -------------------------------------------------------------

    private static Log _log = LogFactory.getLog(FilePropertiesSource.class);


    private File _file;

    private long _lastModified;
    private long _lastChecked;

    //-- constructors --------------------------------------------------------

    public FilePropertiesSource(File file) {
        _file = file;
        // Taken at construction, so only changes made after that point are reported.
        _lastModified = _file.lastModified();
        _lastChecked = now();
    }

    //-- PropertiesSource methods --------------------------------------------

    public Properties getProperties() throws IOException {
        return fetchProperties(_file);
    }


    public boolean hasChanged() {
        // Example: after a check at t=0, a call at t=3000 returns false without touching the file,
        // and a call at t=6000 compares the timestamps again.
        if (lastCheckedBefore(MODIFICATION_CHECK_INTERVAL)) {
            _lastChecked = now();
            long lastModified = _file.lastModified();
            if (lastModified != _lastModified) {
                _log.debug("modified: " + _file);
                // Storing the new time keeps one edit from being reported twice. A missing file
                // reads as time 0, so deleting the file also counts as a change.
                _lastModified = lastModified;
                return true;
            }
        }
        return false;
    }

    //-- private methods -----------------------------------------------------

    private static Properties fetchProperties(File file) throws IOException {
        InputStream in =
                new FileInputStream(file);
        try {
            Properties props = new Properties();
            // A name ending in ".xml" is read in the XML properties format; any other name is read
            // in the plain key=value format.
            if (file.getName().endsWith(".xml")) {
                props.loadFromXML(in);
            } else {
                props.load(in);
            }
            return props;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing
            }
        }
    }


    private boolean lastCheckedBefore(int millis) {
        return _lastChecked < now() - millis;
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
