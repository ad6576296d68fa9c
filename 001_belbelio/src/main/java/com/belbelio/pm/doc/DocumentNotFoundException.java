/*
 * Portal exception for a document lookup that found nothing; it keeps the requested path for
 * getPath. Both constructors build the same message, e.g. the path /a/b.html gives "cannot find
 * document: /a/b.html".
 */
package com.belbelio.pm.doc;

import com.belbelio.pm.PortalException;

/**
 * Exception raised when no document was found. 
 */
public class DocumentNotFoundException extends PortalException {

  private static final long serialVersionUID = 650L;

  private final String _path;

  public DocumentNotFoundException(String path) {
    super(getMessage(path));
    _path = path;
  }

  public DocumentNotFoundException(String path, Throwable cause) {
    super(getMessage(path), cause);
    _path = path;
  }

  public String getPath() {
    return _path;
  }

  private static String getMessage(String path) {
    return "cannot find document: " + path;
  }

}
