package com.belbelio.pm.test;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.http.Upload;
import com.belbelio.pm.portlet.PmActionRequest;
import com.belbelio.pm.portlet.PmPortletContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mock implementation of a specific live portal action request. Fill it with
 * all values your code needs.
 *
 * @see com.belbelio.pm.portlet.PmActionRequest
 */
public class MockPmActionRequest extends MockPmPortletRequest implements PmActionRequest {

    /** The current submitted request content - this is the HTTP body. */
    private byte[] _content;

    /** The submitted request content's mime type. */
    private String _mimeType;

    /** The request content's charset to de-/encode {@link #_content}. */
    private String _charset;

    /** The map of all set file uploads with field names as keys. */
    private Map<String, Upload> _uploads = new HashMap<String, Upload>();


    /**
     * Creates a mock request with a default portlet and host config.
     */
    public MockPmActionRequest() {
        this(new MockPmPortletContext());
    }

    /**
     * Creates a mock request with a default host config.
     */
    public MockPmActionRequest(PmPortletContext context) {
        super(context);
    }


    public Upload getUpload(String fieldname) {
        return _uploads.get(fieldname);
    }

    public Iterator<Upload> getUploads() {
        // HashMap order, so uploads come back in no defined order.
        return _uploads.values().iterator();
    }

    public String getCharacterEncoding() {
        return _charset;
    }

    public int getContentLength() {
        // Content must be set first.
        return _content.length;
    }

    public String getContentType() {
        // The charset part is appended only when a charset is known.
        return _mimeType + (_charset == null ? "" : "; charset=" + _charset);
    }

    /**
     * Sets the mimetype and charset from the given <var>contentType</var>.
     */
    public void setContentType(String contentType) {
        // Overwrites both the mime type and the charset on every call.
        _mimeType = HttpUtil.getMimeType(contentType);
        _charset = HttpUtil.getCharset(contentType);
    }

    /**
     * Sets the binary content of this request; this is the HTTP body.
     */
    public void setContent(byte[] content) {
        _content = content;
    }

    /**
     * Sets the string content of this request and converts it into a binary,
     * translated with the set request content's charset.
     *
     * @see #setContent(byte[])
     */
    public void setContent(String content) throws UnsupportedEncodingException {
        // Encoded with the current charset, so set the content type or character encoding first. A
        // null charset makes String.getBytes throw NullPointerException.
        _content = content.getBytes(_charset);
    }

    public InputStream getPortletInputStream() throws IOException {
        // Each call returns a fresh stream over the same bytes.
        return new ByteArrayInputStream(_content);
    }

    public BufferedReader getReader() throws UnsupportedEncodingException, IOException {
        // Decodes with the charset current at call time, so changing the encoding after setContent
        // changes how the same bytes read.
        return new BufferedReader(new StringReader(new String(_content, _charset)));
    }

    public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
        // Changes only the charset; the stored bytes are not re-encoded.
        _charset = enc;
    }

    public boolean wasPressed(String buttonName) {
        // Image buttons submit name.x and name.y coordinates instead of the plain name, so either
        // form counts as pressed.
        return getParameter(buttonName) != null || getParameter(buttonName + ".x") != null;
    }

    /**
     * Adds the given <var>upload</var> to this mock request.
     *
     * @param fieldname  the name of the form field used to upload the file
     */
    public void setUpload(String fieldname, Upload upload) {
        // One upload per field name; a later call for the same name replaces it.
        _uploads.put(fieldname, upload);
    }

}
