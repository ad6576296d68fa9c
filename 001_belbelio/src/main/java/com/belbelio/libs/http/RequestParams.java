package com.belbelio.libs.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Request parameters, name to values, in the order they were added. Parsed from a request they
 * hold the query and form parameters, including the form fields of a multipart body, whose items
 * are kept as well.
 */
public class RequestParams {

    private Map<String, String[]> _map = new LinkedHashMap<String, String[]>();
    private List _multipartItems = Collections.EMPTY_LIST;

    public RequestParams() {
    }

    public RequestParams(HttpServletRequest request) throws HttpParseException {
        initFrom(request);
    }

    /**
     * Replaces all parameters by those of the request. A multipart body is read here, so this can
     * be done once per request only; its fields are decoded with the request's encoding.
     */
    public void initFrom(HttpServletRequest request) throws HttpParseException {
        setMap(request.getParameterMap());
        _multipartItems = Collections.EMPTY_LIST;
        if (ServletFileUpload.isMultipartContent(request)) {
            String encoding = request.getCharacterEncoding();
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding(encoding);
            try {
                _multipartItems = upload.parseRequest(request);
                for (Object o : _multipartItems) {
                    FileItem item = (FileItem) o;
                    if (item.isFormField()) {
                        addValue(item.getFieldName(),
                                encoding == null ? item.getString() : item.getString(encoding));
                    }
                }
            } catch (FileUploadException e) {
                throw new HttpParseException(e);
            } catch (UnsupportedEncodingException e) {
                throw new HttpParseException(e);
            }
        }
    }

    /**
     * All items of a multipart body, form fields and files (FileItem); empty if the request was
     * not multipart.
     */
    public List getMultipartItems() {
        return _multipartItems;
    }

    public void set(String name, String value) {
        _map.put(name, new String[] {value});
    }

    public void setValues(String name, String[] values) {
        _map.put(name, values);
    }

    /**
     * Replaces all parameters by the map's (String to String[]); the map is copied.
     */
    public void setMap(Map map) {
        _map = new LinkedHashMap<String, String[]>(map);
    }

    public String get(String name) {
        String[] values = _map.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getValues(String name) {
        return _map.get(name);
    }

    public Map<String, String[]> getMap() {
        return Collections.unmodifiableMap(_map);
    }

    public Collection<String> getKeys() {
        return _map.keySet();
    }

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    /**
     * Query text without '?': UTF-8 URL-encoded "name=value" pairs, one per value, joined by '&',
     * or by "&amp;" for use in XML.
     */
    public String asString(boolean xml) {
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String[]> entry : _map.entrySet()) {
            for (String value : entry.getValue()) {
                if (buffer.length() > 0) {
                    buffer.append(xml ? "&amp;" : "&");
                }
                buffer.append(encode(entry.getKey())).append('=').append(encode(value));
            }
        }
        return buffer.toString();
    }

    private void addValue(String name, String value) {
        String[] values = _map.get(name);
        if (values == null) {
            set(name, value);
        } else {
            String[] newValues = new String[values.length + 1];
            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[values.length] = value;
            _map.put(name, newValues);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
