package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.PortalUrl;

import java.net.URI;

/**
 * Tool for accessing document information and resolving relative paths within the current
 * document.
 * <p>
 * This tool can be accessed from within a template using <code>$document</code>.
 */
public class DocumentTool {

  /**
   * This tool can be accessed from within a template using this key, usually the value is {@code
   * document}.
   */
  public static final String VELOCITY_KEY = "document";

  private final PortalUrl _url;

  /**
   * Creates a tool for the given URL.
   *
   * @param url the current URL
   */
  public DocumentTool(PortalUrl url) {
    _url = url;
  }

  /**
   * Returns the path of the current document within the document manager.
   *
   * @return absolute path of the current document
   * @Velocity
   */
  public String getPath() {
    return _url.getDocumentPath().asString();
  }

  /**
   * Returns the URL of the current document.
   *
   * @return the portal URL for the current document
   * @Velocity
   */
  public String getUrl() {
    return getUrl(getPath());
  }

  /**
   * Returns the portal URL of the given {@code path} either resolved against the base URL of the
   * current document, if the given path is not absolute or directly appended to the URL prefix of
   * the current document.
   * <p>
   * @param path the absolute or relative path of a document
   * @return portal URL
   * @Velocity
   */
  public String getUrl(String path) {
    String url;
    // Absolute paths are appended to the URL prefix as is, e.g. prefix "/portal" and "/a/b.html"
    // give "/portal/a/b.html".
    if (path.startsWith("/")) {
      url = _url.getUrlPrefix() + path;
    } else {
      // Relative paths resolve against the current URL and keep only the path part, e.g.
      // "/portal/a/b.html" with "c.html" gives "/portal/a/c.html".
      url = URI.create(_url.asString()).resolve(path).getPath();
    }
    return url;
  }

  /**
   * Returns the portal URL of the given {@code filename} resolved against the absolute path of the
   * {@code documentPath}.
   * <p>
   * As {@code documentPath} might have a different extension than {@code filename} this function
   * should only be used for linking resources.
   *
   * @param documentPath the absolute or relative path of a document
   * @param filename name (base name and extension) of the linked document
   * @return portal URL
   * @Velocity
   */
  public String getUrl(String documentPath, String filename) {
    // The file name replaces the last element of documentPath; a relative documentPath stays
    // relative and is then resolved by getUrl(String).
    return getUrl(new Path(documentPath).replaceName(filename).asString());
  }

}
