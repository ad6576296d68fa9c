/*
 * Wraps a Velocity RuntimeInstance that loads templates from a DocumentSource through a custom
 * resource loader and adds the portlet and trim directives. Setup happens in two steps:
 * afterPropertiesSet configures the runtime, then initialize applies the macro library and
 * encodings and calls init. initialize is reached from the one-argument constructor, from a
 * ContextRefreshedEvent of the engine's own application context when init-by-event is on, or from
 * the initialized callback. Templates are then served by path. A static ThreadLocal lets request
 * code hand the current Document to other code on the same thread.
 */
package com.belbelio.pm;

import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.bean.InitializationPostProcessor;
import com.belbelio.pm.doc.SimpleWebappDocumentSource;
import com.belbelio.pm.velocity.CommonsLoggingLogChute;
import com.belbelio.pm.velocity.DocumentResourceLoader;
import com.belbelio.pm.velocity.PortletDirective;
import com.belbelio.pm.velocity.TemplateCache;
import com.belbelio.pm.velocity.TemplateInitException;
import com.belbelio.pm.velocity.TrimDirective;

import net.sf.ehcache.Ehcache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeInstance;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class DocumentSourceTemplateEngine extends AbstractBean
        implements InitializingBean, ApplicationListener, InitializationPostProcessor, TemplateEngine {

    private static final String MACRO_LIBRARY_FILE = "/WEB-INF/templates/macros.vm";
    private static final String INTERNAL_TEMPLATE_DIR = "/WEB-INF/templates/";

    /**
     * The field is static, so every engine instance shares it. A value stays on its thread until
     * another setRequestDocument call replaces it.
     */
    private static final ThreadLocal<Document> _requestDocument = new ThreadLocal<Document>();

    private static Log _log = LogFactory.getLog(DocumentSourceTemplateEngine.class);

    private String _outputEncoding = "UTF-8";
    private DocumentSource _documentSource;
    private RuntimeInstance _runtime;
    /**
     * Because this is true by default, initialization normally waits for the context refresh
     * event.
     */
    private boolean _initByEvent = true;
    private Ehcache _templateCache;
    private String _macroLibrary = MACRO_LIBRARY_FILE;


    public DocumentSourceTemplateEngine() {
    }

    /** Creates the engine and initializes it immediately. */
    public DocumentSourceTemplateEngine(DocumentSource documentSource) {
        // At this point the template cache is still null and the default macro library is used.
        _documentSource = documentSource;
        afterPropertiesSet();
        initialize();
    }


    public void setMacroLibrary(String macroLibrary) {
        _macroLibrary = macroLibrary;
    }

    public void setDocumentSource(DocumentSource documentSource) {
        _documentSource = documentSource;
    }

    public void setOutputEncoding(String outputEncoding) {
        _outputEncoding = outputEncoding;
    }

    public void setInitByEvent(boolean initByEvent) {
        _initByEvent = initByEvent;
    }

    public void setTemplateCache(Ehcache templateCache) {
        _templateCache = templateCache;
    }

    /**
     * The document source and template cache are captured here, so setting either one afterwards
     * does not reach the runtime. The macro library and output encoding are read only in
     * initialize, so they can still change until then.
     */
    public void afterPropertiesSet() {
        _runtime = new RuntimeInstance();
        // Application attributes make these objects available to Velocity components under their
        // class names.
        _runtime.setApplicationAttribute(DocumentSource.class.getName(), _documentSource);
        _runtime.setApplicationAttribute(Ehcache.class.getName(), _templateCache);
        _runtime.setProperty("userdirective", PortletDirective.class.getName()
                + ", " + TrimDirective.class.getName());
        setResourceLoader("custom", DocumentResourceLoader.class);
        _runtime.setProperty("input.encoding", _documentSource.getInputEncoding());
        _runtime.setProperty("velocimacro.permissions.allow.inline", Boolean.TRUE);
        _runtime.setProperty("velocimacro.permissions.allow.inline.local.scope", Boolean.TRUE);
        // Macro library reloading is off only for SimpleWebappDocumentSource and on for any other
        // source.
        _runtime.setProperty("velocimacro.library.autoreload",
                _documentSource instanceof SimpleWebappDocumentSource ? Boolean.FALSE : Boolean.TRUE);
        _runtime.setProperty("resource.manager.cache.class", TemplateCache.class.getName());
        _runtime.setProperty("runtime.log.logsystem.class", CommonsLoggingLogChute.class.getName());
        _runtime.setProperty("runtime.log.logsystem.commons.log", getClass().getName() + ".internal");
    }

    /** Initializes the engine if init-by-event is enabled and a refresh
     * event for an application context with this engine as bean was received. */
    public void onApplicationEvent(ApplicationEvent event) {
        if (_initByEvent && event instanceof ContextRefreshedEvent
                && isOwnApplicationContext(((ContextRefreshedEvent) event).getApplicationContext())) {
            initialize();
        }
    }

    public void initialized() {
        initialize();
    }

    private void initialize() {
        _runtime.setProperty("velocimacro.library", _macroLibrary);
        // The input encoding is read again from the current document source just before init.
        _runtime.setProperty("input.encoding", _documentSource.getInputEncoding());
        _runtime.setProperty("output.encoding", _outputEncoding);
        try {
            // If init fails, the failure becomes an IllegalStateException that carries the cause.
            _runtime.init();
        } catch (Exception e) {
            throw new IllegalStateException("Velocity runtime cannot be initialized", e);
        }
        _log.info("initialized");
    }

    @Override
    public Template getTemplate(String path) throws VelocityException {
        _log.debug("getTemplate: " + path);
        // Paths are made absolute first, so "page.vm" and "/page.vm" ask Velocity for the same
        // resource.
        return fetchTemplate(normalize(path));
    }

    @Override
    public Template getInternalTemplate(String name) throws VelocityException {
        // For example, "error.vm" resolves to /WEB-INF/templates/error.vm.
        return getTemplate(INTERNAL_TEMPLATE_DIR + name);
    }

    private Template fetchTemplate(String path) throws VelocityException {
        // VelocityException subclasses, such as not-found and parse errors, pass through
        // unchanged. Any other exception is wrapped in a TemplateInitException that names the
        // requested path.
        try {
            return _runtime.getTemplate(path);
        } catch (VelocityException e) {
            throw e;
        } catch (Exception e) {
            throw new TemplateInitException(path, e);
        }
    }

    /**
     * Sets the class of the named loader and makes it the only entry in the resource.loader list.
     */
    private void setResourceLoader(String name, Class<?> loader) {
        _runtime.setProperty(name + ".resource.loader.class", loader.getName());
        _runtime.setProperty("resource.loader", name);
    }

    private static String normalize(String templatePath) {
        return templatePath.startsWith("/") ? templatePath : "/" + templatePath;
    }

    public void setRequestDocument(Document document) {
        _requestDocument.set(document);
    }

    public static Document getRequestDocument() {
        return _requestDocument.get();
    }

}
