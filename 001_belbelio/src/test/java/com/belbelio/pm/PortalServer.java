package com.belbelio.pm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs the portal web application with JSP support in Jetty on 127.0.0.1, from a
 * copy of its web resources with the test web resources over them, and is one browser session
 * (one cookie) talking to it.
 */
public class PortalServer {

    private final Path _dir;
    private final Server _server;
    private final WebAppContext _webapp;
    private String _cookie;
    private String _location;

    public PortalServer() throws Exception {
        this(true);
    }

    /** Without the test web resources, the portal runs as shipped. */
    public PortalServer(boolean testResources) throws Exception {
        _dir = Files.createTempDirectory("portal");
        copy(Paths.get("001_belbelio/src/main/webapp"));
        if (testResources) {
            copy(Paths.get("001_belbelio/src/test/webapp"));
        }
        _server = new Server();
        ServerConnector connector = new ServerConnector(_server);
        connector.setHost("127.0.0.1");
        _server.addConnector(connector);
        _webapp = new WebAppContext(_dir.toString(), "/");
        _webapp.setParentLoaderPriority(true);
        _webapp.setThrowUnavailableOnStartupException(true);
        _webapp.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(
                new ContainerInitializer(new JettyJasperInitializer(), null)));
        _webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        _webapp.addBean(new ServletContainerInitializersStarter(_webapp), true);
        _server.setHandler(_webapp);
    }

    /** The copied web application directory, to change before start. */
    public File getDirectory() {
        return _dir.toFile();
    }

    public PortalServer start() throws Exception {
        _server.start();
        return this;
    }

    public void stop() throws Exception {
        _server.stop();
        try (Stream<Path> files = Files.walk(_dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    public ServletContext getServletContext() {
        return _webapp.getServletContext();
    }

    /** Forgets the session cookie, as a new browser would. */
    public void newSession() {
        _cookie = null;
    }

    /** GETs the path, follows redirects and returns the body of the final 200 answer. */
    public String get(String path) throws IOException {
        return request(path, null);
    }

    /** POSTs the URL-encoded form to the path, follows redirects and returns the final body. */
    public String post(String path, String form) throws IOException {
        return request(path, form);
    }

    /** The status of a GET of the path, without following a redirect. */
    public int status(String path) throws IOException {
        HttpURLConnection c = open(path, null);
        _location = c.getHeaderField("Location");
        return c.getResponseCode();
    }

    /** The Location header of the last status call. */
    public String getLocation() {
        return _location;
    }

    private String request(String path, String form) throws IOException {
        HttpURLConnection c = open(path, form);
        while (c.getResponseCode() == 302) {
            c = open(new URL(c.getHeaderField("Location")).getFile(), null);
        }
        if (c.getResponseCode() != 200) {
            throw new IOException(c.getResponseCode() + " for " + c.getURL());
        }
        return IOUtils.toString(c.getInputStream(), "UTF-8");
    }

    private HttpURLConnection open(String path, String form) throws IOException {
        int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept-Language", "en");
        if (_cookie != null) {
            c.setRequestProperty("Cookie", _cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) {
            _cookie = cookie.substring(0, cookie.indexOf(';'));
        }
        return c;
    }

    private void copy(Path from) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = _dir.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
