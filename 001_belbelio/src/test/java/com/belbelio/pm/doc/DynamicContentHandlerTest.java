/*
 * Renders pages through a DocumentSourceTemplateEngine over an in-memory document source, either
 * by merging a template directly with the context RequestUtil builds or by going through
 * DynamicContentHandler.writeDocument. setUp reads the project's macros.vm from disk into that
 * source. It also builds a PortalUrl from a host allowing fr and de, for a request that prefers
 * de_AT. The portlet container in the context is a dynamic proxy that appends each call's
 * arguments to _rendered, which testPortletDirective then inspects.
 */
package com.belbelio.pm.doc;

import com.belbelio.libs.licensekey.InvalidLicenseException;
import com.belbelio.libs.pm.HttpError;
import com.belbelio.pm.DocumentSourceTemplateEngine;
import com.belbelio.pm.PortalException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.host.SingleHostConfig;
import com.belbelio.pm.portlet.PortletContainer;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.RenderMode;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.util.HttpResponse;
import com.belbelio.pm.util.RequestUtil;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileCopyUtils;

/**
 * Pages as DynamicContentHandler renders them: behind the licence check, a template from the
 * engine merged with RequestUtil's context, the shipped macros.vm and the #trim and #portlet
 * directives.
 */
public class DynamicContentHandlerTest extends TestCase {

    /**
     * Documents keyed by path. setUp stores the macros here and merge stores each page, and the
     * engine reads both from it.
     */
    private MockDocumentSource _source = new MockDocumentSource();
    private DocumentSourceTemplateEngine _engine;
    /**
     * Shared by every test. Its path matches the path merge stores the page under, and the error
     * tests add attributes to it.
     */
    private MockHttpServletRequest _request = new MockHttpServletRequest("GET", "/page.html");
    private MockHttpServletResponse _response = new MockHttpServletResponse();
    /**
     * Built in setUp from the host config and _request. It is passed both to the velocity context
     * and to the handler.
     */
    private PortalUrl _url;
    /** Arguments of each renderPortlet call. */
    private List<Object[]> _rendered = new ArrayList<Object[]>();

    protected void setUp() throws Exception {
        // The relative File resolves against the working directory, so the suite has to be started
        // from the directory that contains 001_belbelio.
        String macros = new String(FileCopyUtils.copyToByteArray(
                new File("001_belbelio/src/main/webapp/WEB-INF/templates/macros.vm")), "UTF-8");
        _source.setDocument("/WEB-INF/templates/macros.vm", new MockDocument(macros, "UTF-8"));
        _engine = new DocumentSourceTemplateEngine(_source);
        Properties host = new Properties();
        host.setProperty("http.enable", "true");
        host.setProperty("http.host", "localhost");
        // With fr and de allowed and de_AT preferred, $locale renders as plain de in testPage, so
        // the region is not kept.
        host.setProperty("locales", "fr, de");
        SingleHostConfig config = new SingleHostConfig();
        config.setProperties(host);
        _request.addPreferredLocale(new Locale("de", "AT"));
        _url = new PortalUrl(config, _request);
    }

    /**
     * #trim removes the whitespace and line breaks around its block, leaving only the link macro's
     * anchor inside the paragraph. $user.isLoggedIn() is false for this anonymous request, and
     * $html.escape turns the tag into entities.
     */
    public void testPage() throws Exception {
        // Set before merge builds its context, so $error.statusCode can read 404 from the request.
        _request.setAttribute(HttpError.KEY_STATUS_CODE, new Integer(404));
        assertEquals("<p><a href=\"/a.html\">A</a></p>|/page.html|false|de|&lt;b&gt;|404",
                merge("#trim() \n <p>#link(\"/a.html\" \"A\")</p>\n #end|$document.path"
                        + "|$user.isLoggedIn()|$locale|$html.escape(\"<b>\")|$error.statusCode"));
    }

    /**
     * Uses three forms of #portlet: context path, name, instance, locale and a true flag; name,
     * instance and a false flag; and name and instance only. The directive writes nothing into the
     * page itself. Only the first two forms are recorded as renderPortlet calls.
     */
    public void testPortletDirective() throws Exception {
        assertEquals("", merge("#portlet(\"/ctx/box\" \"one\" \"de\" true)in $document.path#end"
                + "#portlet(\"box\" \"two\" false)#end#portlet(\"box\" \"three\")#end"));
        assertEquals(2, _rendered.size());
        // Positions 2 to 5 of the recorded arguments hold the portlet id, the render mode, the
        // evaluated block body and the locale. A true flag gives BOX, and $document.path inside
        // the body is already resolved to /page.html.
        Object[] boxed = _rendered.get(0);
        assertEquals(new PortletId("/ctx", "box", "one"), boxed[2]);
        assertSame(RenderMode.BOX, boxed[3]);
        assertEquals("in /page.html", boxed[4]);
        assertEquals("de", boxed[5]);
        Object[] plain = _rendered.get(1);
        // With no context path the id's context part is the empty string. The false flag gives
        // PLAIN, and with no locale argument the locale slot is null.
        assertEquals(new PortletId("", "box", "two"), plain[2]);
        assertSame(RenderMode.PLAIN, plain[3]);
        assertNull(plain[5]);
    }

    /**
     * With no licence the handler throws InvalidLicenseException before anything reaches the
     * response, so the body stays empty.
     */
    public void testPageRefusedWithoutLicence() throws Exception {
        try {
            write(new MockDocument("page", "UTF-8"));
            fail();
        } catch (InvalidLicenseException e) {
            assertEquals("", _response.getContentAsString());
        }
    }

    /**
     * The unclosed #if makes writeDocument throw PortalException. getRequestDocument is a static
     * accessor, so the assertion checks state held outside _engine, and null shows it was reset
     * even though rendering failed.
     */
    public void testRequestDocumentClearedWhenTemplateFails() throws Exception {
        _request.setAttribute(HttpError.KEY_STATUS_CODE, new Integer(404));
        try {
            write(new MockDocument("#if(", "UTF-8"));
            fail();
        } catch (PortalException e) {
            assertNull(DocumentSourceTemplateEngine.getRequestDocument());
        }
    }

    /**
     * Stores the page under /page.html, has the engine load it by that path, and merges it with a
     * context built from the shared request, response, _url and the recording container.
     */
    private String merge(String page) throws Exception {
        _source.setDocument("/page.html", new MockDocument(page, "UTF-8"));
        StringWriter out = new StringWriter();
        _engine.getTemplate("/page.html").merge(RequestUtil.createVelocityContext(
                _request, _response, null, _url, recordingContainer()), out);
        return out.toString();
    }

    /**
     * Goes through the whole handler instead of merging directly. Each call creates a fresh
     * handler wired to a mock servlet context and the shared engine. It writes to an HttpResponse
     * that wraps the mock response in UTF-8, along with the HttpError taken from the request
     * attributes.
     */
    private void write(MockDocument page) throws Exception {
        DynamicContentHandler handler = new DynamicContentHandler();
        handler.setServletContext(new MockServletContext());
        handler.setTemplateEngine(_engine);
        handler.writeDocument(page, "text/html", _request,
                new HttpResponse(_response, "UTF-8", HttpError.extractFrom(_request)), _url);
    }

    /**
     * The JDK proxy implements PortletContainer, so every method called on it goes to
     * Recorder.invoke.
     */
    private PortletContainer recordingContainer() {
        return (PortletContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {PortletContainer.class}, new Recorder());
    }

    private class Recorder implements InvocationHandler {
        /**
         * Any method other than renderPortlet fails the test from inside the proxy. The whole
         * argument array is kept, which is why the tests index into it by position.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            assertEquals("renderPortlet", method.getName());
            _rendered.add(args);
            return null;
        }
    }
}
