/*
 * Serves Velocity templates from the application's DocumentSource, which commonInit fetches from
 * the runtime's application attributes. A lookup first takes the document bound to the current
 * request by DocumentSourceTemplateEngine. Only when none is bound does it ask the source, with
 * the path given a leading slash. Lookup failures become ResourceNotFoundException or subclasses
 * of it, so the engine treats them as missing templates. Caching is always on, and a template
 * counts as modified when its document is newer than the cached resource.
 */
package com.belbelio.pm.velocity;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.DocumentSourceTemplateEngine;
import com.belbelio.pm.doc.DirectoryRequestException;
import com.belbelio.pm.doc.DocumentNotFoundException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class DocumentResourceLoader extends ResourceLoader {

    /**
     * Returned to Velocity as the number of seconds between checks for changed templates.
     */
    private static final int MODIFICATION_CHECK_INTERVAL = 5;
    private static Log _log = LogFactory.getLog(DocumentResourceLoader.class);
    private DocumentSource _documentSource;

    @SuppressWarnings("unchecked")
    public void init(ExtendedProperties extendedProperties) {
        //Nothing to do
    }

    public void commonInit(RuntimeServices runtime, ExtendedProperties configuration) {
        super.commonInit(runtime, configuration);
        // The source must be registered under the DocumentSource class name before the engine
        // initializes. Otherwise the field is null, and any lookup that reaches it fails as a
        // DocumentException.
        _documentSource = (DocumentSource) runtime.getApplicationAttribute(
                DocumentSource.class.getName());
        _log.debug("initialized");
    }

    public InputStream getResourceStream(String templatePath) throws ResourceNotFoundException {
        try {
            return getDocument(templatePath).getInputStream();
        } catch (IOException e) {
            // Wrapping the IOException in DocumentException, a ResourceNotFoundException, keeps it
            // within what this method may throw.
            throw new DocumentException(templatePath, e);
        }
    }

    public boolean isSourceModified(Resource resource) {
        // getLastModified returns the current time when the lookup fails, so a failed lookup also
        // counts as modified and Velocity reloads the template.
        return getLastModified(resource) > resource.getLastModified();
    }

    public long getLastModified(Resource resource) {
        try {
            Path path = getNormalizedPath(resource.getName());
            return getDocument(path.toString()).getLastModified();
        } catch (ResourceNotFoundException e) {
            // The current time is newer than any cached timestamp, which forces isSourceModified
            // to report a change.
            return System.currentTimeMillis();
        } catch (IOException e) {
            return System.currentTimeMillis();
        }
    }

    private Document getDocument(String templatePath) throws ResourceNotFoundException {
        try {
            _log.debug("template document: " + templatePath);
            // A request-bound document wins over the path, so any template name resolves to that
            // same document while one is bound.
            Document result = DocumentSourceTemplateEngine.getRequestDocument();
            if (result == null) {
                result = _documentSource.getDocument(getNormalizedPath(templatePath).asString());
            }
            return result;
        } catch (DirectoryRequestException e) {
            // A path that names a directory is reported with the directory's index file attached.
            throw new DirectoryResourcePathException(templatePath, e.getIndexFile());
        } catch (DocumentNotFoundException e) {
            throw new ResourceNotFoundException(templatePath);
        } catch (RuntimeException e) {
            // Unchecked failures from the source, including a null source, are also reported as a
            // missing template, with the original cause kept.
            throw new DocumentException(templatePath, e);
        }
    }

    public boolean isCachingOn() {
        return true;
    }

    public long getModificationCheckInterval() {
        return MODIFICATION_CHECK_INTERVAL;
    }

    private Path getNormalizedPath(String templatePath) {
        return new Path(normalize(templatePath));
    }

    private static String normalize(String templatePath) {
        // For example, "page.vm" becomes "/page.vm" and "/page.vm" is left as is.
        return templatePath.startsWith("/") ? templatePath : "/" + templatePath;
    }

    /**
     * A ResourceNotFoundException that keeps the underlying failure as its cause.
     */
    private static class DocumentException extends ResourceNotFoundException {

        private static final long serialVersionUID = -5240333409353979021L;

        public DocumentException(String path, Exception e) {
            super("cannot load template: " + path);
            initCause(e);
        }
    }
}
