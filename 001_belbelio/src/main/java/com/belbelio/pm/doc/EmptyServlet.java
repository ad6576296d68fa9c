/*
 * Handles every request by logging its URI at debug level and nothing more; no status, header or
 * body is set on the response.
 */
package com.belbelio.pm.doc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EmptyServlet extends HttpServlet {

	private static Logger _log = Logger.getLogger(EmptyServlet.class);

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		_log.debug("uri: " + req.getRequestURI());
	}

}
