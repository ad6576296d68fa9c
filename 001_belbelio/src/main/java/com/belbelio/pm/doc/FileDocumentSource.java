package com.belbelio.pm.doc;

import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;

/**
 * DocumentSource on top of a file system directory, either absolute or
 * relative to the servlet context's base directory.
 *
 * <p>
 * Supports inline index files. This means if a path points to a directory,
 * the first file within this directory having the index file name
 * (<em>index</em> by default, case sensitive) is returned using a
 * DirectoryRequestException with the respective sub-path.
 */
public class FileDocumentSource implements DocumentSource,
    InitializingBean, ServletContextAware {

  /**
   * Passed in through the package-private constructor, so a wrapping source such as
   * WebappDocumentSource can supply its own log.
   */
  private final Log _log;

  private File _documentRoot;
  private String _inputEncoding;
  private String _indexFileName = "index";
  private ServletContext _servletContext;


  public FileDocumentSource() {
    this(LogFactory.getLog(FileDocumentSource.class));
  }

  FileDocumentSource(Log log) {
    _log = log;
  }


  /**
   * Set the base folder for which all document paths are valid, either
   * a relative path within the webapp (resolved via
   * servletContext.getRealPath) or an absolute path (which does not even
   * need to be within the webapp).
   */
  public void setDocumentRoot(File documentRoot) {
    _documentRoot = documentRoot;
  }

  /**
   * Set the input encoding of the source files. This encoding will be used
   * in getReader.
   *
   * <p>
   * The input encoding has to be set before afterPropertiesSet is called.
   */
  public void setInputEncoding(String inputEncoding) {
    _inputEncoding = inputEncoding;
  }

  /**
   * Set the index filename for directory redirects. Unless the given name
   * contains a dot, matching of file names occurs without file suffix, e.g.
   * if "index" is specified, it also matches "index.htm" or "index.html".
   *
   * @param indexFileName		file name (without directory)
   */
  public void setIndexFileName(String indexFileName) {
    _indexFileName = indexFileName;
  }

  @Override
  public void setServletContext(ServletContext servletContext) {
    _servletContext = servletContext;
  }

  @Override
  public void afterPropertiesSet() throws IllegalStateException, IOException {
    // Both are required: every lookup resolves against the root, and every reader decodes with the
    // encoding.
    if (_inputEncoding == null || _documentRoot == null) {
      throw new IllegalStateException(
          "Properties inputEncoding and documentRoot have to be set!");
    }

    // A relative root is resolved once against the webapp directory. It is rejected when there is
    // no servlet context or the container cannot map "/" to a real path.
    if (!_documentRoot.isAbsolute()) {
      String webappBasePath = _servletContext == null ? null :
          _servletContext.getRealPath("/");
      if (webappBasePath == null) {
        throw new IllegalStateException("Relative document root not " +
            "supported: " + _documentRoot);
      }
      // The trailing slash is trimmed before the relative root is joined on.
      if (webappBasePath.endsWith("/")) {
        webappBasePath = webappBasePath.substring(0, webappBasePath.length() - 1);
      }
      _documentRoot = new File(webappBasePath, _documentRoot.getPath());
    }
  }


  @Override
  public String getInputEncoding() {
    return _inputEncoding;
  }

  @Override
  public Document getDocument(String path) throws DocumentNotFoundException {
    File document = new File(_documentRoot, path);
    boolean withinRoot;
    try {
      // Containment is checked before existence, so a path that leaves the root, e.g. "../x", is
      // reported like a missing file. A failure to canonicalize also counts as not found.
      withinRoot = isWithinDocumentRoot(document);
    }
    catch (IOException e) {
      throw new DocumentNotFoundException(path, e);
    }
    if (!withinRoot) {
      _log.debug("Outside document root: " + document.getAbsolutePath());
      throw new DocumentNotFoundException(path);
    }
    if (!document.exists()) {
      _log.debug("Missing file: " + document.getAbsolutePath());
      throw new DocumentNotFoundException(path);
    }
    // A directory is never returned as a document. The caller gets its index file name through
    // DirectoryRequestException, or not found when no name matches.
    if (document.isDirectory()) {
      String indexFile = findIndexFile(document);
      _log.debug("Directory: " + document.getAbsolutePath() + ", index file: " +
          indexFile);
      if (indexFile == null) {
        throw new DocumentNotFoundException(path);
      }
      throw new DirectoryRequestException(path, indexFile);
    }
    _log.debug("File: " + document.getAbsolutePath());
    return new FileDocument(document);
  }

  private boolean isWithinDocumentRoot(File document) throws IOException {
    // Canonical paths resolve ".." and symbolic links before comparing.
    String root = _documentRoot.getCanonicalPath();
    String target = document.getCanonicalPath();
    // The separator suffix keeps a sibling like "/docs2/a" from passing as inside "/docs". The
    // root itself counts as inside.
    String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
    return target.equals(root) || target.startsWith(rootPrefix);
  }

  /**
   * Returns the bare name of the first match in the order File.list yields it, or null when
   * nothing matches.
   */
  private String findIndexFile(File dir) {
    String[] files = dir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // An index name with a dot must match exactly. Otherwise only the part before the first
        // dot is compared, so "index" matches "index.html" and "index.tar.gz" but not
        // "index2.html".
        if (_indexFileName.indexOf('.') != -1) {
          return name.equals(_indexFileName);
        } else {
          int i = name.indexOf('.');
          return i == -1 ?
              name.equals(_indexFileName) :
              name.substring(0, i).equals(_indexFileName);
        }
      }
    } );
    return files.length > 0 ? files[0] : null;
  }


  /**
   * Readers decode with the outer source's input encoding.
   */
  private class FileDocument implements Document {
    private final File _document;

    FileDocument(File document) {
      _document = document;
    }

    @Override
    public long getLastModified() {
      // File.lastModified gives 0 if the file is gone or cannot be read.
      return _document.lastModified();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return new FileInputStream(_document);
    }

    @Override
    public Reader getReader() throws IOException {
      return new InputStreamReader(getInputStream(), _inputEncoding);
    }

    @Override
    public URL getURL() {
      // Prefers the canonical path and falls back to the absolute one if resolving fails. Returns
      // null if no URL can be built.
      try {
        try {
          return new URL("file", null, _document.getCanonicalPath());
        }
        catch (IOException e) {
          return new URL("file", null, _document.getAbsolutePath());
        }
      }
      catch (MalformedURLException e) {
        return null;
      }
    }
  }
}
