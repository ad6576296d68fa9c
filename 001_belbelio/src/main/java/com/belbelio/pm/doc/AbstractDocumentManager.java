/*
 * Base DocumentManager that looks documents up in a replaceable DocumentSource and leaves the
 * output encoding to subclasses; getDocument turns the Path into its string form and passes it
 * straight to the source.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentManager;
import com.belbelio.pm.DocumentSource;

public abstract class AbstractDocumentManager implements DocumentManager {

  private DocumentSource _documentSource;

  protected AbstractDocumentManager(DocumentSource documentSource) {
    _documentSource = documentSource;
  }

  public void setDocumentSource(DocumentSource documentSource) {
    _documentSource = documentSource;
  }

  @Override
  public Document getDocument(Path path) throws DocumentNotFoundException {
    return _documentSource.getDocument(path.asString());
  }

}
