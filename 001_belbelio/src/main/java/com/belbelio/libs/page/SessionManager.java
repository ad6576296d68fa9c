package com.belbelio.libs.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Knows the live sessions of the web application. It learns of them only when registered as a
 * listener in web.xml; all instances share one registry, so the container's instance and
 * getInstance() see the same sessions.
 */
public class SessionManager implements HttpSessionListener {

    private static final SessionManager INSTANCE = new SessionManager();

    private static final Map<String, Session> _sessions = new HashMap<String, Session>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * A copy, so sessions may be invalidated while iterating over it.
     */
    public Collection<Session> getSessions() {
        synchronized (_sessions) {
            return new ArrayList<Session>(_sessions.values());
        }
    }

    public void sessionCreated(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        synchronized (_sessions) {
            _sessions.put(session.getId(), new Session(session));
        }
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        synchronized (_sessions) {
            _sessions.remove(event.getSession().getId());
        }
    }

    public static class Session {

        private final HttpSession _httpSession;

        Session(HttpSession httpSession) {
            _httpSession = httpSession;
        }

        public HttpSession getHttpSession() {
            return _httpSession;
        }

    }

}
