/*
 * Keeps a per-session record of requests and writes it to a file in a tracking directory. On each
 * request the SessionTrack is taken out of the session with writing turned off. The request is
 * added unless it is a POST or a portlet sub-request, the chain runs, the user's name is recorded,
 * and the track goes back into the session with writing turned on. Unbinding outside a request, as
 * on session invalidation, calls valueUnbound, which writes a non-empty track on its own thread.
 */
package com.belbelio.pm;

import com.belbelio.libs.tracking.Request;
import com.belbelio.libs.tracking.Track;
import com.belbelio.pm.portlet.request.RequestUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Principal;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.springframework.beans.factory.InitializingBean;

public class TrackingFilter extends AbstractPortalFilter implements InitializingBean {
    static final String BEAN_ID_TRACKING_DIR = "trackingDir";

    private static final String SESSION_KEY = TrackingFilter.class.getName() + ".track";

    /**
     * Set by Spring through setTrackingDir or, failing that, fetched from the bean in init; track
     * file names are resolved against it.
     */
    private File _trackingDir;

    public void setTrackingDir(File trackingDir) {
        _trackingDir = trackingDir;
    }

    public void afterPropertiesSet() {
        if (! _trackingDir.exists()) {
            _trackingDir.mkdirs();
        }
        _log.info("writing track files to: " + _trackingDir);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        if (_trackingDir == null) {
            _trackingDir = fetchTrackingDir();
        }
        // Without a directory (e.g. no bean) the file system is not touched here.
        if (_trackingDir != null) {
            afterPropertiesSet();
        }
    }

    /**
     * The directory of the Spring bean "trackingDir", null if there is none.
     */
    protected File fetchTrackingDir() {
        return (File) Factory.getBean(getServletContext(), BEAN_ID_TRACKING_DIR);
    }

    protected void doHttpFilter(
            HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        SessionTrack track = fetchOrCreateTrack(req);
        // Because writing is off, removing the track fires no file write; the session holds no
        // track while the chain runs, and the finally block puts it back.
        HttpSession session = removeFromSession(req, track);
        addRequest(track, req);
        try {
            chain.doFilter(req, res);
            // Runs only when the chain finishes without an exception, so a login made during this
            // request is recorded.
            addLogin(track, req);
        }
        finally {
            storeInSession(session, track);
        }
    }

    private SessionTrack fetchOrCreateTrack(HttpServletRequest req) {
        HttpSession session = req.getSession();
        SessionTrack track = (SessionTrack) session.getAttribute(SESSION_KEY);
        if (track == null) {
            track = createSessionTrack(req);
        }
        return track;
    }

    protected SessionTrack createSessionTrack(HttpServletRequest req) {
        return new SessionTrack(req);
    }

    private HttpSession removeFromSession(HttpServletRequest req, SessionTrack track) {
        track.setPersistOnUnbound(false);
        HttpSession session = req.getSession();
        session.removeAttribute(SESSION_KEY);
        return session;
    }

    private void storeInSession(HttpSession session, SessionTrack track) {
        track.setPersistOnUnbound(true);
        try {
            session.setAttribute(SESSION_KEY, track);
        }
        catch (IllegalStateException e) {  // session no longer usable, write the track directly
            // Writes even an empty track, unlike valueUnbound, and turns off further writes for
            // this track.
            track.writeTrackingFile(session);
        }
    }

    protected void addRequest(Track track, HttpServletRequest req)
            throws ServletException, IOException {
        if ("post".equalsIgnoreCase(req.getMethod())) {
            return;  // POST requests are not tracked
        }
        if (new RequestUrl(getHostConfig(), req).isPortletUrl()) {
            return;  // don't track portlet sub-requests
        }
        track.addRequest(req);
    }

    private void addLogin(SessionTrack track, HttpServletRequest req) {
        String id = getIdentity(req);
        // A null identity leaves any earlier login on the track unchanged.
        if (id != null) {
            track.setLogin(id);
        }
    }

    protected String getIdentity(HttpServletRequest req) {
        Principal user = req.getUserPrincipal();
        if (user != null && hasAgreedToUserTracking(user)) {
            return user.getName();
        }
        return null;
    }

    private boolean hasAgreedToUserTracking(Principal user) {
    	// Returns true for every principal, so getIdentity reports each authenticated user's name.
    	return true;
    }

    /**
     * Inner class that uses the enclosing filter's directory and log. _persistOnUnbound decides
     * whether unbinding writes a file: the filter clears it while a request runs, and
     * writeTrackingFile clears it so that no second write follows until storeInSession sets it
     * again.
     */
    public class SessionTrack extends Track implements HttpSessionBindingListener {
        private boolean _persistOnUnbound = true;

        protected SessionTrack(HttpServletRequest request) {
            super(request);
        }

		public void setPersistOnUnbound(boolean value) {
			_persistOnUnbound = value;
		}

		public void valueBound(HttpSessionBindingEvent event) {
        }

		public void valueUnbound(HttpSessionBindingEvent event) {
            if (! _persistOnUnbound) {
                return;
            }
            List<Request> requests = getRequests();
            // Tracks without requests, e.g. sessions that only saw POSTs or portlet sub-requests,
            // produce no file.
            if (requests == null || requests.isEmpty()) {
                return;
            }
            writeTrackingFile(event.getSession());
        }

        protected void writeTrackingFile(HttpSession session) {
            _persistOnUnbound = false;
            // The session id and file name are fixed here, on the calling thread, because the
            // session may be gone by the time the writer thread runs.
            new Thread(new TrackFileWriter(session.getId())).start();
        }

        private class TrackFileWriter implements Runnable {

            private final String _sessionId;
            private final File _file;

            private TrackFileWriter(String sessionId) {
                _sessionId = sessionId;
                _file = getTrackingFile(sessionId);
            }

            @Override
            public void run() {
                try {
                    // Writes UTF-8 and always closes the stream; any IOException, including a
                    // failure to open the file, is logged with the session id and not rethrown.
                    Writer out =
                        new OutputStreamWriter(new FileOutputStream(_file), "UTF-8");
                    try {
                        toExternalForm(out);
                    }
                    finally {
                        out.close();
                    }
                }
                catch (IOException e) {
                    _log.error("Cannot write tracking file for session: " + _sessionId, e);
                }
            }

        }

    }

    private File getTrackingFile(String sessionId) {
        // For currentTimeMillis 12345 and session id "abc", the name is "12345_abc.track", so
        // writes at different milliseconds go to different files.
        File file = new File(_trackingDir, System.currentTimeMillis() + "_" + sessionId + ".track");
        _log.info("Writing session track to: " + file.getAbsolutePath());
        _log.debug("exists: " + file.exists());
        // An existing file that cannot be written only logs a warning; it is still returned, and
        // opening it then fails inside TrackFileWriter.
        if (file.exists() && ! file.canWrite()) {
            _log.warn("cannot write: " + file.getAbsolutePath());
        }
        return file;
    }

}
