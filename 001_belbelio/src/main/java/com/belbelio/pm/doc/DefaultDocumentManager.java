package com.belbelio.pm.doc;

import com.belbelio.pm.DocumentSource;

/**
 * {@link DocumentManager} wrapping a {@link DocumentSource} and providing the same methods
 * setting the encoding for the portal.
 * 
 * @see DocumentManager#getDocument(Path)
 * @see DocumentManager#getOutputEncoding()
 */
public class DefaultDocumentManager extends AbstractDocumentManager {

  private String _outputEncoding;

  /**
   * Creates an new instance with no {@link DocumentSource}. The encoding for the portal is set to
   * UTF-8.
   */
  public DefaultDocumentManager() {
    // The source starts as null, so setDocumentSource must be called before getDocument or the
    // lookup throws NullPointerException.
    this(null, "UTF-8");
  }

  /**
   * Creates an new instance with the provided {@link DocumentSource} and encoding.
   * 
   * @param source the source of the portal documents
   * @param outputEncoding the encoding of the output of the portlet, see {@link
   *        DocumentManager#getOutputEncoding()}
   */
  public DefaultDocumentManager(DocumentSource source, String outputEncoding) {
    super(source);
    // The encoding is not checked; getOutputEncoding returns it exactly as given.
    _outputEncoding = outputEncoding;
  }

  /**
   * @return the encoding provided in the constructor or last set by {@link
   *         #setOutputEncoding(String)}
   */
  @Override
  public String getOutputEncoding() {
    return _outputEncoding;
  }

  /**
   * Changes the output encoding.
   * 
   * @param outputEncoding the encoding of the output of the portlet, see {@link
   *        DocumentManager#getOutputEncoding()}
   */
  public void setOutputEncoding(String outputEncoding) {
    _outputEncoding = outputEncoding;
  }

}
