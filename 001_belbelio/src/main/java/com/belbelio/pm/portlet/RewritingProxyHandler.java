package com.belbelio.pm.portlet;

import com.belbelio.libs.http.AbstractProxyHandler;
import com.belbelio.libs.http.HttpResponse;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Handler that reads the content from a response, allows the portlet instance
 * to rewrite it and writes the modified content to a
 * {@link HttpServletResponse}.
 */
public class RewritingProxyHandler extends AbstractProxyHandler {

    /**
     * Reads the whole body into memory as text before rewriting. The instance comes from the model
     * key set by ResourceProxyController.
     */
    protected void createResponseBody(HttpResponse proxyResponse,
            Map<String, Object> model, String contextPath, HttpServletResponse response)
            throws IOException {
        String content = IOUtils.toString(proxyResponse.getReader());
        final RemotePortletInstance instance = (RemotePortletInstance) model.get(
                PortletInstance.class.getName());
        // URLs are rewritten using this instance's id.
        Reader result = new StringReader(instance.getUrlRewriter().rewrite(content, instance.getId()));
        IOUtils.copy(result, response.getWriter());
    }

}
