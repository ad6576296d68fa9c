/*
 * Builds a small web application tree in a temporary directory and runs each document source over
 * it. The file and web application sources read that tree; the sequential source combines two
 * in-memory sources; the proxy source talks to HTTP servers on 127.0.0.1. assertIndex and
 * assertNotFound separate a directory answer from a plain miss. A directory answer is a
 * DirectoryRequestException carrying the index file name; a plain miss is a
 * DocumentNotFoundException of no other kind. setUp writes the files and a servlet context rooted
 * at the tree before each test, and tearDown deletes the tree.
 */
package com.belbelio.pm.doc;

import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentSource;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The document sources over a web application directory made here, other sources and an HTTP
 * server on 127.0.0.1.
 */
public class DocumentSourcesTest extends TestCase {

    private File _webapp;
    private MockServletContext _context;

    protected void setUp() throws Exception {
        // createTempFile yields a unique name and delete frees it; writeStringToFile then creates
        // the missing parent directories as it writes the files.
        _webapp = File.createTempFile("webapp", "");
        _webapp.delete();
        // This file lies above the "root" document root, so the ".." lookup below can check that a
        // source stays inside its root.
        FileUtils.writeStringToFile(new File(_webapp, "outside.txt"), "secret", "UTF-8");
        FileUtils.writeStringToFile(new File(_webapp, "root/index.html"), "home", "UTF-8");
        // Stored in ISO-8859-1, so reading it back as "ä" only works when the source decodes with
        // its configured input encoding.
        FileUtils.writeStringToFile(new File(_webapp, "root/a.txt"), "\u00e4", "ISO-8859-1");
        FileUtils.writeStringToFile(new File(_webapp, "root/sub/index.txt"), "sub", "UTF-8");
        // A directory without an index document, which must be reported as not found, not as a
        // directory.
        new File(_webapp, "root/empty").mkdirs();
        _context = new MockServletContext("file:" + _webapp.getPath());
    }

    protected void tearDown() throws Exception {
        FileUtils.deleteDirectory(_webapp);
    }

    public void testFileDocumentSource() throws Exception {
        FileDocumentSource source = new FileDocumentSource();
        source.setServletContext(_context);
        // The relative root is resolved against the servlet context's base, the temporary tree, so
        // it names the "root" directory there.
        source.setDocumentRoot(new File("root"));  // relative to the web application
        source.setInputEncoding("ISO-8859-1");
        source.afterPropertiesSet();
        assertEquals("\u00e4", IOUtils.toString(source.getDocument("/a.txt").getReader()));
        assertIndex("index.html", source, "/");
        assertIndex("index.txt", source, "/sub");
        assertNotFound(source, "/empty");
        // The file exists, but the path leaves the document root, so it must count as missing.
        assertNotFound(source, "/../outside.txt");
    }

    public void testWebappDocumentSources() throws Exception {
        // Rooted at "root" itself, because these sources read their documents through the servlet
        // context.
        _context = new MockServletContext("file:" + new File(_webapp, "root").getPath());
        SimpleWebappDocumentSource simple = new SimpleWebappDocumentSource(_context);
        assertEquals("home", IOUtils.toString(simple.getDocument("/index.html").getInputStream()));
        assertIndex("index.txt", simple, "/sub");  // as Path gives it, without "/"
        assertNotFound(simple, "/empty");
        assertNotFound(simple, "/missing.txt");

        WebappDocumentSource webapp = new WebappDocumentSource();
        webapp.setServletContext(_context);
        webapp.afterPropertiesSet();
        assertIndex("index.txt", webapp, "/sub");
        assertNotFound(webapp, "/missing.txt");
    }

    public void testSequencialDocumentSource() throws Exception {
        MockDocumentSource latin = new MockDocumentSource("ISO-8859-1");
        latin.setDocument("/a.txt", new MockDocument("\u00e4", "ISO-8859-1"));
        // A byte document without an encoding, which the sequential source must hand on as the
        // same object.
        MockDocument image = new MockDocument(new byte[] {(byte) 0xe4});
        latin.setDocument("/b.gif", image);
        latin.setDirectory("/dir", "index.html");
        MockDocumentSource utf8 = new MockDocumentSource("UTF-8");
        MockDocument page = new MockDocument("c", "UTF-8");
        utf8.setDocument("/c.txt", page);
        // "/dir" is a directory in the first source and a document in the second; the directory
        // answer of the first source must win.
        utf8.setDocument("/dir", page);
        SequencialDocumentSource source = new SequencialDocumentSource();
        source.setServletContext(new MockServletContext() {
            public String getMimeType(String file) {
                return null;  // as a container that leaves it to the default FileTypeMap
            }
        });
        source.setInputEncoding("UTF-8");
        source.setSources(Arrays.<DocumentSource>asList(latin, utf8));
        // Text from the ISO-8859-1 source comes out encoded in the sequential source's UTF-8 input
        // encoding, so "ä" arrives as its two UTF-8 bytes.
        assertTrue(Arrays.equals("\u00e4".getBytes("UTF-8"),
                IOUtils.toByteArray(source.getDocument("/a.txt").getInputStream())));
        assertSame(image, source.getDocument("/b.gif"));
        // The document already in UTF-8 comes back as the same object, found in the second source
        // after the first one missed.
        assertSame(page, source.getDocument("/c.txt"));
        assertIndex("index.html", source, "/dir");
        assertNotFound(source, "/d.txt");
    }

    public void testProxyDocumentSource() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Maps the path to a status: "/docs/a.txt" gives 200, "/docs/moved" 302 and
                // "/docs/broken" 500, and anything else gives 404. Every answer carries the same
                // Location header and the same ISO-8859-1 body.
                int status = path.equals("/docs/a.txt") ? 200 : path.equals("/docs/moved") ? 302
                        : path.equals("/docs/broken") ? 500 : 404;
                exchange.getResponseHeaders().add("Location", "/docs/a.txt");
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
                // Length 0 tells the JDK HTTP server to send the body chunked, of any length.
                exchange.sendResponseHeaders(status, 0);
                OutputStream out = exchange.getResponseBody();
                out.write("\u00e4".getBytes("ISO-8859-1"));
                out.close();
            }
        });
        server.start();
        try {
            ProxyDocumentSource source = new ProxyDocumentSource();
            String prefix = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs";
            source.setUrlPrefix(prefix);
            source.afterPropertiesSet();
            Document document = source.getDocument("/a.txt");
            Reader reader = document.getReader();
            assertEquals("\u00e4", IOUtils.toString(reader));
            reader.close();
            // The document's URL is the configured prefix with the requested path appended.
            assertEquals(prefix + "/a.txt", document.getURL().toString());
            // A 404 and a 302 are both a plain not-found without a cause, so the redirect is not
            // followed, while a 500 is a not-found wrapping an IOException.
            assertNull(assertNotFound(source, "/missing.txt").getCause());
            assertNull(assertNotFound(source, "/moved").getCause());
            assertTrue(assertNotFound(source, "/broken").getCause() instanceof IOException);
        } finally {
            server.stop(0);
        }
    }

    public void testProxyDocumentSourceReleasesConnectionWhenCloseFails() throws Exception {
        // a server that drops each connection after the first chunk of the body
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        // Reads the request headers up to the blank line before answering.
                        while (in.readLine().length() > 0) {
                        }
                        // Sends one chunk holding "a" and closes the socket without the closing
                        // zero-length chunk, so reading the rest of the body fails.
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n"
                                + "Transfer-Encoding: chunked\r\n\r\n1\r\na\r\n").getBytes("ISO-8859-1"));
                        socket.close();
                    }
                } catch (IOException e) {
                    // server closed
                }
            }
        };
        answering.setDaemon(true);
        answering.start();
        final ProxyDocumentSource source = new ProxyDocumentSource();
        source.setUrlPrefix("http://127.0.0.1:" + server.getLocalPort());
        source.afterPropertiesSet();
        // A one-element array, so the anonymous thread can count into a variable the test reads
        // afterwards.
        final int[] failedCloses = new int[1];
        Thread fetching = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 21; i++) {  // one more than the pool's 20 connections
                        InputStream in = source.getDocument("/a.txt").getInputStream();
                        try {
                            in.close();  // drains the rest of the body, which breaks off
                        } catch (IOException e) {
                            // Each close is expected to fail, so every one of the 21 rounds counts
                            // here.
                            failedCloses[0]++;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        fetching.setDaemon(true);
        fetching.start();
        // If a failed close kept its connection, the 21st fetch would find all 20 pooled
        // connections taken and block. The join then gives up after 10 s with fewer than 21 failed
        // closes counted.
        fetching.join(10000);
        // Closing the server socket makes accept throw, which ends the answering thread.
        server.close();
        assertEquals(21, failedCloses[0]);
    }

    private static void assertIndex(String indexFile, DocumentSource source, String path) {
        try {
            source.getDocument(path);
            fail(path);
        } catch (DocumentNotFoundException e) {
            // A plain not-found here fails the test through the cast, because only a directory
            // answer carries an index file.
            assertEquals(indexFile, ((DirectoryRequestException) e).getIndexFile());
        }
    }

    private static DocumentNotFoundException assertNotFound(DocumentSource source, String path) {
        try {
            source.getDocument(path);
            fail(path);
            return null;
        } catch (DocumentNotFoundException e) {
            // The exception goes back to the caller, so the proxy test can check its cause.
            assertFalse(e instanceof DirectoryRequestException);
            return e;
        }
    }
}
