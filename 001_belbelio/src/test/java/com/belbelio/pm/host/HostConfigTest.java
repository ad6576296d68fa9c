/*
 * Builds SingleHostConfig, MultipleHostConfig and VirtualHostConfig, either from a file given to
 * setConfigFile or from setProperties, and calls afterPropertiesSet on each. It then resolves
 * HostContexts by URL, URI, request or internal path and checks the chosen locales and the URLs
 * PortalUrl derives. In the multi-host and virtual-host properties, keys start with a host name
 * and a dot. A key with a bare leading dot gives a value the hosts here inherit, and a host's own
 * key overrides it. _file is the only shared state, and tearDown deletes it when a test created
 * one.
 */
package com.belbelio.pm.host;

import com.belbelio.pm.InvalidRequestException;
import com.belbelio.pm.PortalUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Host configurations from a properties file, an XML file and inline properties, and the URLs
 * PortalUrl builds from them.
 */
public class HostConfigTest extends TestCase {

    private File _file;

    protected void tearDown() {
        if (_file != null) {
            _file.delete();
        }
    }

    /**
     * The URL prefix attribute puts /portal before the path. asURL adds the scheme, host and port
     * from the file, while asString stays relative. new PortalUrl(url, true) asks for the https
     * form and throws while https.enable is absent.
     */
    public void testSingleHostFromChangedFile() throws Exception {
        _file = File.createTempFile("host", ".properties");
        FileUtils.writeStringToFile(_file, "http.enable=true\nhttp.host=www.example.org\n"
                + "http.port=8080\nlocales=en\n", "ISO-8859-1");
        SingleHostConfig config = new SingleHostConfig();
        config.setConfigFile(_file.getPath());
        config.afterPropertiesSet();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/portal/a.html");
        request.setAttribute(PortalUrl.REQUEST_ATTRIBUTE_URL_PREFIX, "/portal");
        PortalUrl url = new PortalUrl(config, request);
        assertEquals("http://www.example.org:8080/portal/a.html", url.asURL().toString());
        assertEquals("/portal/a.html", url.asString());
        try {
            new PortalUrl(url, true);
            fail("https is not enabled");
        } catch (IllegalArgumentException e) {
        }

        // The rewrite enables https with its own host and port.
        FileUtils.writeStringToFile(_file, "http.enable=true\nhttps.enable=true\n"
                + "https.host=secure.example.org\nhttps.port=8443\nlocales=en\n", "ISO-8859-1");
        // Moves the modification time so that it differs from the one seen at the first load,
        // whatever the file system's timestamp resolution. The sleep then waits just longer than
        // the check interval.
        _file.setLastModified(_file.lastModified() - 10000);
        Thread.sleep(5100);  // the file is checked for changes every 5 seconds
        // A new PortalUrl is built after the wait so that it resolves against the reloaded host.
        url = new PortalUrl(config, request);
        assertEquals("https://secure.example.org:8443/portal/a.html",
                new PortalUrl(url, true).asString());
        // A request that is itself secure resolves straight to the https host and port.
        request.setSecure(true);
        assertEquals("https://secure.example.org:8443/portal/a.html",
                new PortalUrl(config, request).asURL().toString());
    }

    /**
     * storeToXML writes the standard Properties XML format, which MultipleHostConfig reads from
     * the file.
     */
    public void testMultipleHostsFromXmlFile() throws Exception {
        _file = File.createTempFile("hosts", ".xml");
        Properties properties = new Properties();
        properties.setProperty(".http.enable", "true");
        properties.setProperty(".locales", "de, en_GB");
        properties.setProperty("news.http.host", "news.example.org");
        properties.setProperty("shop.http.host", "shop.example.org");
        properties.setProperty("shop.http.port", "8080");
        properties.setProperty("shop.locales", "fr");
        OutputStream out = new FileOutputStream(_file);
        properties.storeToXML(out, null);
        out.close();
        MultipleHostConfig config = new MultipleHostConfig();
        config.setConfigFile(_file.getPath());
        config.afterPropertiesSet();

        HostContext news = config.getHostContext(new URL("http://news.example.org/a.html"));
        // The news host inherits de and en_GB. UK matches exactly, and US alone gives plain
        // ENGLISH, the language of en_GB. ITALIAN matches nothing and gives GERMAN, the first
        // listed locale.
        assertEquals(Locale.UK, news.getValidLocale(Arrays.asList(Locale.US, Locale.UK)));
        assertEquals(Locale.ENGLISH, news.getValidLocale(Arrays.asList(Locale.US)));
        assertEquals(Locale.GERMAN, news.getValidLocale(Arrays.asList(Locale.ITALIAN)));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/a.html");
        request.setServerName("shop.example.org");
        request.setServerPort(8080);
        // Hosts are told apart by name and port. The request on shop.example.org:8080 and the URI
        // with the same port give the same instance. Port 80 has no host and raises
        // InvalidRequestException.
        HostContext shop = config.getHostContext(request);
        assertSame(shop, config.getHostContext(URI.create("http://shop.example.org:8080/")));
        assertEquals(Locale.FRENCH, shop.getValidLocale(Arrays.asList(Locale.GERMAN)));
        try {
            config.getHostContext(URI.create("http://shop.example.org/"));
            fail("no host on port 80");
        } catch (InvalidRequestException e) {
        }
    }

    /**
     * With no locales property, any requested locale yields HostContext.DEFAULT_LOCALE.
     */
    public void testHostWithoutLocalesGivesDefaultLocale() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("http.enable", "true");
        SingleHostConfig config = new SingleHostConfig();
        config.setProperties(properties);
        config.afterPropertiesSet();
        HostContext context = config.getHostContext(URI.create("http://www.example.org/"));
        assertEquals(HostContext.DEFAULT_LOCALE, context.getValidLocale(Arrays.asList(Locale.GERMAN)));
    }

    public void testVirtualHostsFromProperties() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(".http.enable", "true");
        properties.setProperty(".http.host", "www.example.org");
        properties.setProperty(".locales", "en");
        properties.setProperty("news.http.port", "8081");
        properties.setProperty("shop.http.port", "8082");
        VirtualHostConfig config = new VirtualHostConfig();
        config.setProperties(properties);
        config.afterPropertiesSet();
        assertEquals("/news", config.getHostContext("/news/a.html").getInternalPathPrefix());
        try {
            config.getHostContext("/newsletter/a.html");
            fail("no host for the path");
        } catch (InvalidRequestException e) {
        }
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/a.html");
        request.setServerName("www.example.org");
        request.setServerPort(8082);
        PortalUrl url = new PortalUrl(config, request);
        assertEquals("/shop/a.html", url.getInternalPath().asString());
        assertEquals("http://www.example.org:8082/a.html", url.asURL().toString());
    }
}
