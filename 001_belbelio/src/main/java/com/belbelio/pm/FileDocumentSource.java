/*
 * Reads documents as files under a configurable root directory, with each request path resolved
 * against that root. Set the root before any lookup; otherwise paths resolve on their own.
 */
package com.belbelio.pm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileDocumentSource implements DocumentSource {
    private File _documentRoot;


    public void setDocumentRoot(File documentRoot) {
        _documentRoot = documentRoot;
    }


    /**
     * For a missing file, File.lastModified returns 0 rather than throwing.
     */
    public long getLastModified(String path) {
        return getFile(path).lastModified();
    }

    public InputStream getInputStream(String path)
        throws DocumentNotFoundException
    {
        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(getFile(path));
        }
        catch (FileNotFoundException e) {
            throw new DocumentNotFoundException(path, e);
        }
    }

    private File getFile(String path) {
        return new File(_documentRoot, path);
    }
}
