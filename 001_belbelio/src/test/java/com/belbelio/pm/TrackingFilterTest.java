/*
 * Checks that TrackingFilter gathers the requests of one session and writes them to a track file
 * only when the session ends. setUp makes a fresh temporary directory and a filter subclass with
 * its own directory and host configuration lookups. It initialises the filter and then points it
 * at the directory, and tearDown deletes that directory again. The test feeds requests through the
 * filter helper, invalidates the session and then polls the directory, since another thread writes
 * the file.
 */
package com.belbelio.pm;

import com.belbelio.pm.test.MockHostConfig;
import com.belbelio.pm.user.AuthenticatedHttpServletRequest;
import com.belbelio.pm.user.DefaultUser;

import java.io.File;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class TrackingFilterTest extends TestCase {

    private File _dir;
    private TrackingFilter _filter;

    protected void setUp() throws Exception {
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name gives a new empty directory.
        _dir = File.createTempFile("tracks", "");
        _dir.delete();
        _dir.mkdir();
        _filter = new TrackingFilterWithoutDirectory(new MockHostConfig());
        _filter.init(new MockFilterConfig());
        // Set after init, because in the subclass init gets null from fetchTrackingDir, so the
        // directory comes only from here.
        _filter.setTrackingDir(_dir);
    }

    protected void tearDown() throws Exception {
        FileUtils.deleteDirectory(_dir);
    }

    public void testTrackOfSessionIsWrittenWhenSessionEnds() throws Exception {
        MockHttpSession session = new MockHttpSession();
        filter(request(session, "GET", "/a.html"));
        filter(request(session, "POST", "/form.html"));
        filter(request(session, "GET", "/page/x/com.belbelio.pm.portlet.request.RenderUrl"));
        // The authenticated wrapper carries user "bob", whose name the track must show on its
        // login line.
        filter(new AuthenticatedHttpServletRequest(request(session, "GET", "/b.html"),
                new DefaultUser("bob", Collections.<String, Object>emptyMap(), Collections.<String>emptySet()), null));
        // Nothing is written while the session is still alive.
        assertEquals(0, _dir.list().length);

        session.invalidate();
        // the track file is written by a thread of its own
        for (int i = 0; i < 100 && (_dir.list().length == 0 || _dir.listFiles()[0].length() == 0); i++) {
            Thread.sleep(50);
        }
        File[] files = _dir.listFiles();
        assertEquals(1, files.length);
        // The file name is digits, an underscore, the session id and ".track".
        assertTrue(files[0].getName().matches("\\d+_" + session.getId() + "\\.track"));
        String track = FileUtils.readFileToString(files[0], "UTF-8");
        assertTrue(track, track.contains("login: bob\n"));
        assertTrue(track, track.contains("\t/a.html\t-\n") && track.contains("\t/b.html\t-\n"));
        // Only the two GETs of .html pages are tracked, each as a line ending in tab, "-" and
        // newline; the POST and the RenderUrl request leave no trace.
        assertFalse(track, track.contains("form.html") || track.contains("RenderUrl"));
    }

    private static MockHttpServletRequest request(HttpSession session, String method, String uri) {
        MockHttpServletRequest req = new MockHttpServletRequest(method, uri);
        req.setSession(session);
        return req;
    }

    private void filter(HttpServletRequest req) throws Exception {
        _filter.doFilter(req, new MockHttpServletResponse(), new MockFilterChain());
    }

    /**
     * Overrides the directory and host configuration lookups, so the filter runs on a bare mock
     * filter config.
     */
    private static class TrackingFilterWithoutDirectory extends TrackingFilter {
        private final HostConfig hostConfig;

        TrackingFilterWithoutDirectory(HostConfig hostConfig) {
            this.hostConfig = hostConfig;
        }
        /**
         * Returning null keeps init from touching the file system.
         */
        protected File fetchTrackingDir() {
            return null;
        }
        protected HostConfig getHostConfig() {
            return hostConfig;
        }
    }
}
