package com.belbelio.pm.velocity;

import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Used to indicate that an resource path
 * is a directory. The name must be completed with
 * the index file name of a document.
 */
public class DirectoryResourcePathException extends ResourceNotFoundException {
	private static final long serialVersionUID = 650L;
	/**
	 * Index file name taken from the DirectoryRequestException, to be appended to the directory
	 * path.
	 */
	private final String _indexFile;

	public DirectoryResourcePathException(String path, String indexFile) {
		super(path);
		_indexFile = indexFile;
	}

	public String getIndexFile() {
		return _indexFile;
	}
}
