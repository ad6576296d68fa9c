/*
 * Gives a portlet access to a servlet action request: its parsed parameters, its uploaded files
 * and its raw body. Parameters are parsed once in the constructor. File parts are picked out of
 * the multipart items, wrapped as Upload objects and cached by field name on first lookup. The
 * body can be read as a stream or as a reader, but not both. Neither is available for
 * form-urlencoded posts, whose data exists only as parameters.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.libs.collection.FilteredIterator;
import com.belbelio.libs.http.HttpParseException;
import com.belbelio.libs.http.RequestParams;
import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PmActionRequest;
import com.belbelio.pm.portlet.PmPortalContext;
import com.belbelio.pm.portlet.PortletInstance;
import com.belbelio.pm.portlet.Upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public class ActionRequest
        extends PortletRequest
        implements javax.portlet.ActionRequest, PmActionRequest {

    /**
     * _stream and _reader exclude each other: once either has been handed out, the other accessor
     * throws IllegalStateException.
     */
    private InputStream _stream = null;
    private BufferedReader _reader = null;
    /**
     * Starts as the servlet request's encoding. setCharacterEncoding can replace it until a reader
     * exists, and getReader uses it when it first builds the reader.
     */
    private String _encoding = getServletRequest().getCharacterEncoding();
    private Map _uploadMap = null; // lazily initialized

    public ActionRequest(
            HostContext hostContext,
            HttpServletRequest request,
            PortletInstance instance,
            PmPortalContext portalContext) throws PortletException {
        // Parameters are parsed once here; a parse failure becomes a PortletException.
        super(
                hostContext,
                request,
                instance,
                getRequestParams(request),
                portalContext);
    }

    /**
     * Converts an HttpParseException into a PortletException, so a malformed request fails during
     * construction rather than on a later parameter lookup.
     */
    private static RequestParams getRequestParams(HttpServletRequest request)
            throws PortletException {
        try {
            return new RequestParams(request);
        } catch (HttpParseException e) {
            throw new PortletException(e);
        }
    }

    /**
     * Keeps only the file parts and wraps each one, building a new iterator with new wrapper
     * objects on every call.
     */
    public Iterator getUploads() {
        List items = getParams().getMultipartItems();
        return new UploadIterator(items.iterator());
    }

    public Upload getUpload(String fieldname) {
        return (Upload) getUploadMap().get(fieldname);
    }

    /**
     * Returns true for a plain submit button and also for an image button, which browsers submit
     * as name.x and name.y rather than as name.
     */
    public boolean wasPressed(String name) {
        return getParameter(name) != null || getParameter(name + ".x") != null;
    }

    /**
     * Repeat calls return the same servlet stream. The call is refused if a reader was already
     * handed out, or if the body is form-urlencoded.
     */
    public synchronized InputStream getPortletInputStream() throws IOException {
        assertReaderNotInUse();
        assertInputAvailable();
        if (_stream == null) {
            _stream = getServletRequest().getInputStream();
        }
        return _stream;
    }

    /**
     * The reader is built once, with the encoding in effect at that moment. Later calls return
     * that same reader unchanged.
     */
    public synchronized BufferedReader getReader()
            throws UnsupportedEncodingException, IOException {
        assertStreamNotInUse();
        assertInputAvailable();
        if (_reader == null) {
            _reader = new BufferedReader(getInputStreamReader());
        }
        return _reader;
    }

    public String getCharacterEncoding() {
        return _encoding;
    }

    /**
     * Only the reader depends on the encoding, so the change is refused once a reader exists. It
     * is still allowed while the raw stream is in use.
     */
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        assertReaderNotInUse();
        _encoding = encoding;
    }

    public String getContentType() {
        return getServletRequest().getContentType();
    }

    public int getContentLength() {
        return getServletRequest().getContentLength();
    }

    protected boolean arePreferencesModifiable() {
        return true;
    }

    /**
     * A null encoding makes InputStreamReader use the platform default charset.
     */
    private Reader getInputStreamReader() throws IOException {
        InputStream in = getServletRequest().getInputStream();
        return _encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, _encoding);
    }

    private void assertInputAvailable() {
        if ("application/x-www-form-urlencoded".equals(getContentType())) {
            throw new IllegalStateException(
                    "data of type 'application/x-www-form-urlencoded' only available as request parameters");
        }
    }

    private void assertStreamNotInUse() {
        if (_stream != null) {
            throw new IllegalStateException("stream already in use");
        }
    }

    private void assertReaderNotInUse() {
        if (_reader != null) {
            throw new IllegalStateException("reader already in use");
        }
    }

    private Map getUploadMap() {
        if (_uploadMap == null) {
            _uploadMap = fetchUploadMap();
        }
        return _uploadMap;
    }

    /**
     * Keyed by field name: if two file parts share a name, the later one overwrites the earlier. A
     * field with no file part is absent from the map, so getUpload returns null for it.
     */
    private Map fetchUploadMap() {
        Map uploads = new HashMap();
        for (Iterator i = getUploads(); i.hasNext();) {
            Upload upload = (Upload) i.next();
            uploads.put(upload.getFieldname(), upload);
        }
        return uploads;
    }

    private static class UploadIterator extends FilteredIterator {
        public UploadIterator(Iterator iter) {
            super(iter);
        }

        /**
         * Ordinary form fields are dropped here; only file parts reach replace.
         */
        protected boolean accept(Object o) {
            FileItem item = (FileItem) o;
            return !item.isFormField();
        }

        protected Object replace(Object o) {
            FileItem item = (FileItem) o;
            return new FileItemUpload(item);
        }
    }
}
