/*
 * Supplies the permission set of a document path. A PermissionResolver locates a separate
 * permission document, which is read from the DocumentSource and parsed by a PermissionReader.
 * Results are cached per Path in an optional Ehcache. afterPropertiesSet must run before use when
 * no resolver is configured, since it installs a resolver that maps every path to null, which
 * makes every lookup return an empty set.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.PermissionManager;
import com.belbelio.pm.PermissionReader;
import com.belbelio.pm.PermissionResolver;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DocumentPermissionManager implements PermissionManager, InitializingBean {

  private static Log _log = LogFactory.getLog(PermissionManager.class);

  private Ehcache _permissionCache;

  private DocumentSource _documentSource;

  private PermissionReader _permissionReader;

  private PermissionResolver _permissionResolver;

  public DocumentPermissionManager() {
    this(null, null, null);
  }

  public DocumentPermissionManager(DocumentSource source, PermissionResolver resolver,
      PermissionReader reader) {
    _documentSource = source;
    _permissionResolver = resolver;
    _permissionReader = reader;
  }

  public void setDocumentSource(DocumentSource documentSource) {
    this._documentSource = documentSource;
  }

  public void setPermissionReader(PermissionReader permissionReader) {
    this._permissionReader = permissionReader;
  }

  public void setPermissionResolver(PermissionResolver permissionResolver) {
    this._permissionResolver = permissionResolver;
  }

  public void setPermissionCache(Ehcache permissionCache) {
    this._permissionCache = permissionCache;
  }

  public void afterPropertiesSet() throws Exception {
    // With a resolver but no reader, the first permission document found could not be parsed, so
    // this configuration is rejected at startup.
    if (_permissionResolver != null && _permissionReader == null) {
      throw new IllegalStateException("Property permissionReader is not set!");
    }
    if (_permissionResolver == null) {
      _log.warn("Property permissionResolver is not set, permission checking disabled");
      _permissionResolver = new PermissionResolver() {
        public Path getPath(Path permissionPath) { return null; }
        public Path getPermissionPath(Path path) { return null; }
      };
    }
  }

  @SuppressWarnings("unchecked")
  public Set<String> getPermissions(Path path) throws IOException {
    // The empty root path has no permissions and never touches the cache.
    if (path.getLength() == 0) {
      return Collections.emptySet();
    }

    final Element element = _permissionCache == null ? null : _permissionCache.get(path);
    final Set<String> permissions;
    if (element == null) {
      permissions = fetchPermissions(path);
      if (_permissionCache != null) {
        // Empty results are cached too, so a permission document added later is not seen for that
        // path until the cache entry is evicted or expires.
        _permissionCache.put(new Element(path, permissions));
      }
    } else {
      permissions = (Set<String>) element.getObjectValue();
    }
    return permissions;
  }

  private Set<String> fetchPermissions(Path path) throws IOException {
    try {
      Path permissionPath = getPermissionPath(path);
      // No permission document for this path (e.g. a name without extension).
      if (permissionPath == null) {
        return Collections.emptySet();
      }
      _log.debug("Fetch permission from: " + permissionPath);
      Document document = _documentSource.getDocument(permissionPath.asString());
      return fetchPermissions(document);
    } catch (DocumentNotFoundException e) {
      return Collections.emptySet();
    }
  }

  private Set<String> fetchPermissions(Document permissions) throws IOException {
    Reader in = permissions.getReader();
    try {
      return _permissionReader.fetchPermissions(in);
    } finally {
      // Closes the reader even when parsing fails.
      in.close();
    }
  }

  private Path getPermissionPath(Path path) {
    return _permissionResolver.getPermissionPath(path);
  }


}
