/*
 * Copies the body of the proxied response into the servlet response byte for byte, streaming it
 * through a buffer instead of holding it all in memory.
 */
package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Copies the body of the proxied response unchanged.
 */
public class StreamingProxyHandler extends AbstractProxyHandler {

    protected void createResponseBody(HttpResponse proxyResponse,
            Map<String, Object> model, String contextPath, HttpServletResponse response)
            throws IOException {
        InputStream in = proxyResponse.getInputStream();
        try {
            IOUtils.copy(in, response.getOutputStream());
        } finally {
            // Runs in finally so the proxied input stream is closed even when writing to the
            // client fails.
            in.close();
        }
    }
}
