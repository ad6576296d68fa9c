package com.belbelio.pm.doc;

/**
 * Exception raised when no document was found, but the requested document represents a directory. 
 */
public class DirectoryRequestException extends DocumentNotFoundException {

  private static final long serialVersionUID = 650L;

  /**
   * Name of the index file inside the requested directory; ContentFilter appends it to the path
   * for its redirect.
   */
  private final String _indexFile;

  public DirectoryRequestException(String path, String indexFile) {
    super(path);
    _indexFile = indexFile;
  }

  public String getIndexFile() {
    return _indexFile;
  }

}
