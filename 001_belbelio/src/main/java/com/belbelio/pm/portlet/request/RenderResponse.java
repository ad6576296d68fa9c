/*
 * Collects a portlet's render output in an in-memory buffer instead of writing it to the servlet
 * response, and the caller reads it back through getBufferedContent. Before getWriter or
 * getPortletOutputStream, the portlet must call setContentType with a type that the instance
 * supports and the portal offers, or a StateViolation is thrown. The response reports itself
 * committed and refuses buffer sizing and resets. URLs it creates share its host, request,
 * response and instance.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.ArgumentViolation;
import com.belbelio.pm.portlet.PmRenderResponse;
import com.belbelio.pm.portlet.PortletInstance;
import com.belbelio.pm.portlet.StateViolation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenderResponse extends PortletResponse implements PmRenderResponse {

    private static final String NAMESPACE_PREFIX = "com_belbelio_portlet_";
    /**
     * Shared by all instances and only changed inside the synchronized nextNamespace, so
     * concurrent responses don't receive the same value.
     */
    private static int _namespaceIndex = 0;

    private final HostContext _hostContext;
    private final HttpServletRequest _servletRequest;
    private final BufferedServletOutputStream _buffer;
    private final StreamWriterPair _pair;
    private String _mimeType;
    private String _title;
    private String _namespace;

    public RenderResponse(
            HostContext hostContext, HttpServletRequest request, HttpServletResponse response,
            PortletInstance instance) throws UnsupportedEncodingException {
        super(response, instance);
        _hostContext = hostContext;
        _servletRequest = request;
        _buffer = new BufferedServletOutputStream();
        // Text written through the writer is encoded with the servlet response's character
        // encoding, the same encoding getBufferedContent decodes with.
        _pair = new StreamWriterPair(_buffer, response.getCharacterEncoding());
        _mimeType = null;
        _title = null;
        _namespace = null;
    }

    public PortletURL createRenderURL() {
        return new RenderUrl(
                _hostContext, _servletRequest, getServletResponse(), getInstance());
    }

    public PortletURL createActionURL() {
        return new ActionUrl(
                _hostContext, _servletRequest, getServletResponse(), getInstance());
    }

    public PortletURL createResetURL() {
        return new ResetUrl(
                _hostContext, _servletRequest, getServletResponse(), getInstance());
    }

    public String getNamespace() {
        // Assigned once per response from a process-wide counter, so responses get distinct values
        // such as com_belbelio_portlet_0_ and then com_belbelio_portlet_1_.
        if (_namespace == null) {
            _namespace = nextNamespace();
        }
        return _namespace;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getContentType() {
        return _mimeType;
    }

    public void setContentType(String mimeType) {
        // Two checks in order: the instance must support the type, then the portal must list it
        // among its available types. Either failure throws ArgumentViolation and keeps the
        // previous type.
        if (!getInstance().supportsMimeType(mimeType)) {
            throw new ArgumentViolation("lxxvi", "unsupported mime type: " + mimeType);
        }
        if (!getInstance().getPortalContext().getAvailableContentTypes().contains(mimeType)) {
            throw new ArgumentViolation("lxxvi", "invalid mime type: " + mimeType);
        }
        _mimeType = mimeType;
    }

    public String getCharacterEncoding() {
        return getServletResponse().getCharacterEncoding();
    }

    public PrintWriter getWriter() throws IOException {
        assertContentTypeIsSet();
        return _pair.getWriter();
    }

    public OutputStream getPortletOutputStream() throws IOException {
        assertContentTypeIsSet();
        return _pair.getOutputStream();
    }

    public Locale getLocale() {
        return getServletResponse().getLocale();
    }

    public void setBufferSize(int size) {
        // The buffer size is fixed by this class: setting it throws, and getBufferSize reports 0.
        throw new IllegalStateException("buffering is not supported");
    }

    public int getBufferSize() {
        return 0;
    }

    public void flushBuffer() throws IOException {
        _pair.flush();
    }

    public void resetBuffer() {
        // Output is treated as already committed, matching isCommitted, so buffered content is
        // never discarded.
        throw new StateViolation("lxxxiii", "response has already been committed");
    }

    public void reset() {
        throw new StateViolation("lxxxiii", "response has already been committed");
    }

    public boolean isCommitted() {
        return true;
    }

    private void assertContentTypeIsSet() {
        if (_mimeType == null) {
            throw new StateViolation("lxxvii", "content type has not been set");
        }
    }

    public String getBufferedContent() throws IOException {
        // Flushes first so text still held by the writer reaches the buffer before it is decoded.
        _pair.flush();
        return _buffer.getContent(getCharacterEncoding());
    }

    private static synchronized String nextNamespace() {
        return NAMESPACE_PREFIX + _namespaceIndex++ + "_";
    }
}
