package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Passes the response of a proxied request on to the client.
 */
public interface ProxyHandler {

    /**
     * Prepares the response and returns the view that writes the body.
     */
    View handle(HttpResponse proxyResponse, HttpServletResponse response) throws IOException;
}
