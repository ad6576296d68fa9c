package com.belbelio.libs.http;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Copies the status and the content and caching headers of the proxied response; the returned
 * view writes the body through createResponseBody and then closes the proxied response.
 */
public abstract class AbstractProxyHandler implements ProxyHandler {

    private static final String[] HEADERS =
        {"Content-Type", "Cache-Control", "Expires", "Last-Modified"};

    public View handle(final HttpResponse proxyResponse, HttpServletResponse response)
            throws IOException {
        response.setStatus(proxyResponse.getStatusCode());
        for (String name : HEADERS) {
            if (proxyResponse.getHeader(name) != null) {
                response.setHeader(name, proxyResponse.getHeader(name));
            }
        }
        return new View() {
            public String getContentType() {
                return proxyResponse.getHeader("Content-Type");
            }

            public void render(Map model, HttpServletRequest request,
                    HttpServletResponse response) throws Exception {
                try {
                    createResponseBody(proxyResponse, model, request.getContextPath(), response);
                } finally {
                    proxyResponse.close();
                }
            }
        };
    }

    /**
     * Writes the body of the proxied response to the response.
     */
    protected abstract void createResponseBody(HttpResponse proxyResponse,
            Map<String, Object> model, String contextPath, HttpServletResponse response)
            throws IOException;
}
