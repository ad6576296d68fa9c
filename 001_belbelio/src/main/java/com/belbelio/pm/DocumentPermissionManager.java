package com.belbelio.pm;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.doc.DocumentNotFoundException;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>
 *   This facade-like implementation of the <code>PermissionManager</code> fetches permissions
 *   stored as documents using a configured document manager and reader.
 *   A permission resolver is responsible for finding the permission document path
 *   for the requested document path.
 * </p>
 */
public class DocumentPermissionManager implements PermissionManager, InitializingBean {
    /**
     * Logs under the PermissionManager category rather than this class.
     */
    private static Log _log = LogFactory.getLog(PermissionManager.class);

    private Ehcache _permissionCache;
    private DocumentManager _documentManager;
    private PermissionReader _permissionReader;
    private PermissionResolver _permissionResolver;


    public DocumentPermissionManager() {
    }

    /**
     * <p>Sets the document manager providing access to permission documents.</p>
     *
     * @param documentManager the document manager
     */
    public void setDocumentManager(final DocumentManager documentManager) {
        _documentManager = documentManager;
    }

    /**
     * <p>Sets the reader for extracting permission information from documents.</p>
     *
     * @param permissionReader new permission reader
     */
    public void setPermissionReader(final PermissionReader permissionReader) {
        _permissionReader = permissionReader;
    }

    /**
     * <p>Sets the resolver for retrieving the permission path corresponding to a given document path.</p>
     *
     * @param permissionResolver the resolver
     */
    public void setPermissionResolver(final PermissionResolver permissionResolver) {
        _permissionResolver = permissionResolver;
    }

    /**
     * <p>Sets the cache storing permission sets.</p>
     *
     * @param permissionCache new cache instance
     */
    public void setPermissionCache(final Ehcache permissionCache) {
        _permissionCache = permissionCache;
    }

    /**
     * {@inheritDoc}
     */
    public void afterPropertiesSet() throws Exception {
        // A resolver without a reader would only fail at the first permission document, so startup
        // is rejected instead.
        if (_permissionResolver != null && _permissionReader == null) {
            throw new IllegalStateException("Property permissionReader is not set!");
        }
        // Without a resolver every path resolves to null, so every lookup yields an empty
        // permission set.
        if (_permissionResolver == null) {
            _log.warn("Property permissionResolver is not set, permission checking disabled");
            _permissionResolver = new PermissionResolver() {
                public Path getPermissionPath(Path path) {
                    return null;
                }
            };
        }
    }

    /**
     * {@inheritDoc}
     */
    public Set getPermissions(final Path path) throws PortalException {
        // An empty path always has no permissions; cache and resolver are skipped.
        if (path.getLength() == 0) {
            return Collections.EMPTY_SET;
        }
        try {
            // The cache is optional. Without it every call reads the permission document again.
            final Element element = (_permissionCache == null) ? null : _permissionCache.get(path);
            final Set permissions;
            if (element == null) {
                permissions = fetchPermissions(path);
                if (_permissionCache != null) {
                    // Empty sets are cached too, including those for missing documents, so a
                    // permission document added later is only seen once the cache entry is gone.
                    _permissionCache.put(new Element(path, permissions));
                }
            } else {
                // The cached set instance is returned to every caller.
                permissions = (Set) element.getObjectValue();
            }
            return permissions;
        } catch (final IOException e) {
            // Read failures are wrapped together with the requested path.
            throw new PortalException("Cannot fetch permissions for: " + path, e);
        }
    }

    private Set fetchPermissions(final Path path) throws IOException {
        try {
            final Path permissionPath = getPermissionPath(path);
            if (permissionPath != null) {
                _log.debug("Fetch permission from: " + permissionPath);
                final Document document = _documentManager.getDocument(permissionPath);
                return fetchPermissions(document);
            }
        } catch (final DocumentNotFoundException e) {
            // document cannot be found...
        }
        return Collections.EMPTY_SET;
    }

    private Set fetchPermissions(final Document permissions) throws IOException {
        _log.debug("Permission type: " + permissions.getMimeType());
        return _permissionReader.fetchPermissions(permissions.getReader());
    }

    private Path getPermissionPath(final Path path) {
        return _permissionResolver.getPermissionPath(path);
    }
}
