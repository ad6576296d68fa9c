package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * DocumentSource on top of a servlet context.
 *
 * <p>
 * Supports inline welcome files. This means if a path within the servlet
 * context points to a directory, the first file within this directory having
 * the welcome file name (<em>index</em> by default, case sensitive) is
 * returned using a DirectoryRequestException with the respective sub-path.
 *
 */
public class SimpleWebappDocumentSource implements DocumentSource, ServletContextAware {

  protected final Log _log = LogFactory.getLog(getClass());

  /**
   * Creation time of this source, used as the modification time of every document it returns.
   * Content therefore appears changed to clients only once a new instance exists.
   */
  private final long _lastModified = System.currentTimeMillis();

  private ServletContext _servletContext;
  /**
   * Default used by readers unless setInputEncoding is called.
   */
  private String _inputEncoding = "ISO-8859-1";
  private String _indexFileName = "index";


  public SimpleWebappDocumentSource() {
  }

  public SimpleWebappDocumentSource(ServletContext servletContext) {
    _servletContext = servletContext;
  }


  @Override
  public void setServletContext(ServletContext servletContext) {
    _servletContext = servletContext;
  }

  protected ServletContext getServletContext() {
    return _servletContext;
  }

  public void setInputEncoding(String inputEncoding) {
    _inputEncoding = inputEncoding;
  }

  /**
   * Set the index filename for directory redirects. Matching occurs
   * against the file's base name, e.g. if "index" is specified, it also
   * matches "index.htm" or "index.html".
   *
   * @param indexFileName		file name (without directory)
   */
  public void setIndexFileName(String indexFileName) {
    _indexFileName = indexFileName;
  }

  protected String getIndexFileName() {
    return _indexFileName;
  }


  @Override
  public String getInputEncoding() {
    return _inputEncoding;
  }


  @Override
  public Document getDocument(String path) throws DocumentNotFoundException {
    try {
      // A trailing slash or a directory triggers only the welcome file lookup; if no file matches,
      // the directory ends as not found.
      if (path.endsWith("/") || isDirectory(path)) {
        String welcomeFile = getWelcomeFile(path);
        if (welcomeFile != null) {
          _log.debug("Welcome file found: " + welcomeFile);
          throw new DirectoryRequestException(path, welcomeFile);
        }
      } else {
        // The URL lookup comes first; the stream lookup covers resources the container serves
        // without a URL.
        URL url = _servletContext.getResource(path);
        if (url != null) {
          _log.debug("Loading resource from URL " + url);
          return new URLDocument(url);
        } else {
          InputStream in = _servletContext.getResourceAsStream(path);
          if (in != null) {
            _log.debug("Loading resource from stream: " + path);
            return new StreamDocument(in);
          }
        }
      }
    }
    catch (MalformedURLException e) {
      // getResource rejects paths not starting with "/", which is reported as an argument error
      // rather than as not found.
      throw new IllegalArgumentException("Path must be absolute: " + path);
    }
    _log.debug("Document not found: " + path);
    throw new DocumentNotFoundException(path);
  }

  private boolean isDirectory(String path) {
    // The parent's listing names a subdirectory with a trailing slash.
    Set<?> siblings =
        _servletContext.getResourcePaths(path.substring(0, path.lastIndexOf('/') + 1));
    return siblings != null && siblings.contains(path + "/");
  }

  private String getWelcomeFile(String path) {
    // null means the path is not a directory in the webapp.
    Set<?> resourcePaths = _servletContext.getResourcePaths(path);
    if (resourcePaths == null) {
      return null;
    }
    Iterator<?> i = resourcePaths.iterator();
    while (i.hasNext()) {
      // Entries are compared by base name. The first match in the set's iteration order wins, and
      // only its name, not its full path, is returned.
      Path indexFile = new Path((String) i.next());
      if (indexFile.getBasename().equals(_indexFileName))
        return indexFile.getName();
    }
    return null;
  }


  private class URLDocument implements Document {

    private final URL _url;
    private InputStream _internalStream;


    URLDocument(URL url) {
      _url = url;
      _internalStream = null;
    }

    @Override
    public long getLastModified() {
      return _lastModified;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Opened on first use. Every later call, including getReader, gets the same stream, so the
      // content can be read only once.
      if (_internalStream == null) {
        _internalStream = _url.openStream();
      }
      return _internalStream;
    }

    @Override
    public Reader getReader() throws IOException {
      return new InputStreamReader(getInputStream(), _inputEncoding);
    }

    @Override
    public URL getURL() {
      return _url;
    }
  }


  private class StreamDocument implements Document {

    /**
     * Opened when the document was looked up; the caller is responsible for closing it.
     */
    private final InputStream _inputStream;


    StreamDocument(InputStream inputStream) {
      _inputStream = inputStream;
    }

    @Override
    public long getLastModified() {
      return _lastModified;
    }

    @Override
    public InputStream getInputStream() {
      return _inputStream;
    }

    @Override
    public Reader getReader() throws UnsupportedEncodingException {
      return new InputStreamReader(getInputStream(), _inputEncoding);
    }

    @Override
    public URL getURL() {
      // No URL is known for a resource reached only as a stream.
      return null;
    }
  }
}
