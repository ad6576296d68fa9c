package com.belbelio.pm.test;

import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.doc.DirectoryRequestException;
import com.belbelio.pm.doc.DocumentNotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * A mock document source, which represents a file system filled with
 * documents and directories by yourself.
 */
public class MockDocumentSource implements DocumentSource {

    /** The input encoding to set at retrieved documents. */
    private String _inputEncoding;

    /**
     * The mapping of paths to documents or to directory index files. A
     * document will be represented as {@link Document} while a directory
     * will be represented as string of its index file name.
     */
    private final Map<String, Object> _documents;


    /**
     * Creates an empty document source with a set input encoding.
     *
     * @param inputEncoding  the input encoding to set at retrieved documents
     */
    public MockDocumentSource(String inputEncoding) {
        // One map holds both kinds of entry, so a path is either a document or a directory;
        // setting one replaces the other.
        _inputEncoding = inputEncoding;
        _documents = new HashMap<String, Object>();
    }

     /**
     * Creates an empty document source with the default input encoding.
     */
    public MockDocumentSource() {
        // Defaults to UTF-8.
        this("UTF-8");
    }


    public Document getDocument(String path) throws DocumentNotFoundException {
        // A Document entry is returned, no entry means not found, and a String entry is a
        // directory reported with its index file name.
        Object document = _documents.get(path);
        if (document instanceof Document) {
            return (Document) document;
        } else if (document == null) {
            throw new DocumentNotFoundException(path);
        } else {
            throw new DirectoryRequestException(path, (String) document);
        }
    }

    public String getInputEncoding() {
        // Only reported here; it is never applied to stored documents.
        return _inputEncoding;
    }

    /**
     * Sets the returned <code>inputEncoding</code>.
     */
    public void setInputEncoding(String inputEncoding) {
        _inputEncoding = inputEncoding;
    }

    /**
     * Puts a <tt>document</tt> to the specified <tt>path</tt>.
     *
     * @see MockDocument
     */
    public void setDocument(String path, Document document) {
        // Putting null makes the path behave as if it were not found.
        _documents.put(path, document);
    }

    /**
     * Puts an <tt>indexFile</tt> of a directory to the spezified
     * <tt>path</tt>.
     */
    public void setDirectory(String path, String indexFile) {
        _documents.put(path, indexFile);
    }

}
