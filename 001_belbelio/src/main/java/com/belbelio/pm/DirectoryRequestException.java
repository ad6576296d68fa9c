/*
 * A document-not-found exception that also carries an index file name, stored next to the path
 * handed to the parent constructor.
 */
package com.belbelio.pm;

public class DirectoryRequestException extends DocumentNotFoundException {
    private static final long serialVersionUID = 650L;

    private final String _indexFile;

    public DirectoryRequestException(final String path, final String indexFile) {
        super(path);
        _indexFile = indexFile;
    }

    public String getIndexFile() {
        return _indexFile;
    }
}
