/*
 * Checks what DebugFilter writes to its log4j logger at different debugLevel settings, and that
 * the NDC is empty after the chain throws. setUp attaches a writer appender that prints the NDC
 * and the message and raises the logger to DEBUG; tearDown removes the appender and restores the
 * level. filter initialises a new filter with the given level and sends it a GET carrying login
 * and password parameters and an Accept-Language header. The test class itself is the chain whose
 * doFilter always throws.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DefaultDocumentManager;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.util.RequestUtil;

import java.io.StringWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The test is also a chain that fails.
 */
public class DebugFilterTest extends TestCase implements FilterChain {

    private final Logger _logger = Logger.getLogger(DebugFilter.class);
    private final StringWriter _log = new StringWriter();
    private WriterAppender _appender;
    private Level _level;

    public void doFilter(ServletRequest req, ServletResponse res) throws ServletException {
        throw new ServletException("chain failed");
    }

    protected void setUp() {
        // %x prints the NDC; the assertions show it holds the request id, so each line starts with
        // that id.
        _appender = new WriterAppender(new PatternLayout("%x %m%n"), _log);
        _logger.addAppender(_appender);
        _level = _logger.getLevel();
        _logger.setLevel(Level.DEBUG);
    }

    protected void tearDown() {
        _logger.removeAppender(_appender);
        _logger.setLevel(_level);
    }

    public void testLevelsLogWhatTheirCodeSays() throws Exception {
        MockHttpServletRequest req = filter("2", new MockFilterChain());
        String id = RequestUtil.getRequestId(req);
        // The id is a three-digit number with no leading zero.
        assertTrue(id.matches("[1-9]\\d\\d"));
        String log = _log.toString();
        // Level 2 logs the receipt, URI and session, then the parameters with the password masked
        // as ***, then the timing and the finish, but no headers and not the password's value.
        assertTrue(log, log.startsWith(id + " received request: " + id + "\n"
                + id + " request uri: /page.html\n" + id + " session id: none\n"));
        assertTrue(log, log.contains(id + " {param} login: [alice]\n" + id + " {param} password: ***\n"));
        assertTrue(log, log.contains(" ms)\n" + id + " finished request: " + id + "\n"));
        assertFalse(log, log.contains("{header}") || log.contains("wonderland"));

        // Clearing the buffer isolates the next run; level 3 adds the headers.
        _log.getBuffer().setLength(0);
        filter("3", new MockFilterChain());
        assertTrue(_log.toString().contains("{header} Accept-Language: de\n"));

        _log.getBuffer().setLength(0);
        // Level 0 still logs the URI but no timing and no parameters.
        filter("0", new MockFilterChain());
        assertTrue(_log.toString().contains("request uri: /page.html\n"));
        assertFalse(_log.toString().contains("time:") || _log.toString().contains("{param}"));
    }

    public void testRequestIdIsDroppedWhenChainFails() throws Exception {
        try {
            filter("1", this);
            fail();
        } catch (ServletException e) {
            // Once the chain's exception has propagated out of the filter, the NDC stack is empty.
            assertEquals(0, NDC.getDepth());
        }
    }

    /**
     * Each call builds its own filter, so the debugLevel init parameter applies to that call only.
     */
    private MockHttpServletRequest filter(String debugLevel, FilterChain chain) throws Exception {
        MockFilterConfig config = new MockFilterConfig(MockPortalContext.create(
                "documentManager", new DefaultDocumentManager(new MockDocumentSource(), "UTF-8")));
        config.addInitParameter("debugLevel", debugLevel);
        DebugFilter filter = new DebugFilter();
        filter.init(config);
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/page.html");
        req.setParameter("login", "alice");
        req.setParameter("password", "wonderland");
        req.addHeader("Accept-Language", "de");
        filter.doFilter(req, new MockHttpServletResponse(), chain);
        return req;
    }
}
