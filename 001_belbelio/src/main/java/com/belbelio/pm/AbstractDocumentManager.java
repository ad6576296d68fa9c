/*
 * Serves documents by turning the requested path into its string form and passing the lookup to a
 * configurable document source, which subclasses inherit.
 */
package com.belbelio.pm;

import com.belbelio.libs.util.Path;

public abstract class AbstractDocumentManager implements DocumentManager {

    private DocumentSource _documentSource;

    protected AbstractDocumentManager() {
    }

    /**
     * <p>Sets the document source.</p>
     *
     * @param documentSource the document source
     */
    public void setDocumentSource(final DocumentSource documentSource) {
        _documentSource = documentSource;
    }

    /* (non-Javadoc)
     * @see com.belbelio.pm.DocumentManager#getDocument(com.belbelio.libs.util.Path)
     */
    public Document getDocument(final Path path) throws DocumentNotFoundException {
        // setDocumentSource must be called first, since the source field starts out null.
        return _documentSource.getDocument(path.asString());
    }

}
