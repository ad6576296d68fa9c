/*
 * Handles GET by invalidating every HTTP session listed by SessionManager, writing each session id
 * both to standard output and to a plain-text UTF-8 response. It then empties the preferences
 * store when the portlet container uses MemoryPreferencesStorage, and ends the response with
 * "DONE".
 */
package com.belbelio.pm;

import com.belbelio.libs.page.SessionManager;
import com.belbelio.pm.portlet.LocalPortletContainer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ResetServlet extends AbstractPortalServlet {
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        resp.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = resp.getWriter();

        SessionManager sessionManager = SessionManager.getInstance();
        // The loop walks a copied list, so any change the manager makes to its own collection
        // while sessions are invalidated cannot disturb the iterator.
        Collection sessions = new ArrayList(sessionManager.getSessions());
        for (Iterator i = sessions.iterator(); i.hasNext(); ) {
            SessionManager.Session session = (SessionManager.Session)i.next();
            HttpSession httpSession = session.getHttpSession();
            System.out.println(
                    "invalidating session " + httpSession.getId());
            out.write("invalidating session " + httpSession.getId() + "\n");
            httpSession.invalidate();
        }

        // The cast requires the portlet container to be a LocalPortletContainer; storage of any
        // other type is left untouched.
        PreferencesStorage storage = ((LocalPortletContainer)
                getPortletContainer()).getPreferencesStorage();
        if (storage instanceof MemoryPreferencesStorage) {
            ((MemoryPreferencesStorage)storage).reset();
        }

        out.write("DONE\n");
        out.close();
    }
}
