/*
 * Carries request attributes and include paths across an HTTP call between web applications. The
 * caller turns String and byte[] attributes into "name=value" header values with
 * getRequestAttributeHeaderValues. On the receiving side, a request that has the include context
 * path header is wrapped in this class: its path getters return the values sent in the include
 * headers, its include attributes hold the paths this request actually arrived on, and the
 * attribute headers are decoded back into attributes, so a servlet sees it as an included request.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.base64.Base64EncodeOutputStream;
import com.belbelio.libs.base64.Codec;
import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoteInvocationRequest extends HttpServletRequestWrapper {

	/**
	 * Header name that repeats once for each transferred attribute.
	 */
	public static final String REQUEST_ATTRIBUTE_HEADER = "javax.servlet.ServletRequest.attribute";

    private static final String BASE64_PREFIX = "Base64:";
    private static final String STRING_PREFIX = "String:";

	/**
	 * The result holds one entry per transferable attribute, for example "lang=String:Base64:"
	 * followed by the Base64 text of the UTF-8 bytes of the value.
	 */
	public static String[] getRequestAttributeHeaderValues(HttpServletRequest req) {
	    List<String> headers = new ArrayList<String>();
	    for (Enumeration<?> e = req.getAttributeNames(); e.hasMoreElements();) {
	        String name = (String) e.nextElement();
            Object attribute = req.getAttribute(name);
            // Only String and byte[] values can be sent; other attributes stay local.
            if (attribute instanceof String || attribute instanceof byte[]) {
                headers.add(name + "=" + encodeHeaderValue(attribute));
            }
	    }
	    return headers.toArray(new String[headers.size()]);
	}

	/**
	 * The presence of this one header is what marks a request as sent by a remote include.
	 */
	public static boolean isRemoteInvocationRequest(HttpServletRequest req) {
		return req.getHeader("javax.servlet.include.context_path") != null;
	}

    /**
     * A String becomes "String:" plus the byte[] form of its UTF-8 bytes, and a byte[] becomes
     * "Base64:" plus its Base64 text, so values reach the header with no raw "=", line break or
     * non-ASCII character in the encoded text. A null gives the empty string.
     */
    private static String encodeHeaderValue(Object value) {
        StringBuffer headerValue = new StringBuffer();
        if (value instanceof String) {
            try {
                value = ((String) value).getBytes("UTF-8");
                headerValue.append(STRING_PREFIX);
            } catch (UnsupportedEncodingException e) {
                throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
            }
        }
        if (value instanceof byte[]) {
            headerValue.append(BASE64_PREFIX);
            Base64EncodeOutputStream out = new Base64EncodeOutputStream(false);
            out.write((byte[]) value);
            out.close();
            headerValue.append(out.asString());
        } else if (value != null) {
            throw new IllegalArgumentException("Unsupported request attribute: " + value);
        }
        return headerValue.toString();
    }

    /**
     * Reverses encodeHeaderValue: "String:" marks that the decoded bytes are turned back into a
     * UTF-8 String. Text without the "Base64:" prefix is kept as a plain String, and an empty
     * value becomes null.
     */
    private static Object decodeHeaderValue(String stringValue) {
        boolean isString = false;
        if (stringValue.startsWith(STRING_PREFIX)) {
            stringValue = stringValue.substring(STRING_PREFIX.length());
            isString = true;
        }
        Object value;
        if (stringValue.startsWith(BASE64_PREFIX)) {
            value = Codec.decode(stringValue.substring(BASE64_PREFIX.length()));
            if (isString) {
                try {
                    value = new String((byte[]) value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
                }
            }
        } else {
            value = stringValue.length() == 0 ? null : stringValue;
        }
        return value;
    }

    /**
     * Checked before the wrapped request's attributes, so these values hide the wrapped request's
     * attributes of the same name.
     */
    private final Map<String, Object> _attributes = new HashMap<String, Object>();

	private final String _requestURI;
	private final String _contextPath;
	private final String _servletPath;
	private final String _pathInfo;
	private final String _queryString;

	/**
	 * Each include header gives the value a getter returns, while the matching attribute records
	 * the real path of this request, swapped in the same way the servlet API reports an include.
	 */
	RemoteInvocationRequest(HttpServletRequest req) {
		super(req);
		_requestURI = req.getHeader("javax.servlet.include.request_uri");
		_attributes.put("javax.servlet.include.request_uri", req.getRequestURI());
		_contextPath = req.getHeader("javax.servlet.include.context_path");
		_attributes.put("javax.servlet.include.context_path", req.getContextPath());
		_servletPath = req.getHeader("javax.servlet.include.servlet_path");
		_attributes.put("javax.servlet.include.servlet_path", req.getServletPath());
		_pathInfo = req.getHeader("javax.servlet.include.path_info");
		_attributes.put("javax.servlet.include.path_info", req.getPathInfo());
		_queryString = req.getHeader("javax.servlet.include.query_string");
		_attributes.put("javax.servlet.include.query_string", req.getQueryString());
		// Runs after the five include attributes are stored, so a transferred attribute with one
		// of those names replaces them.
		extractAttributesFromHeaders(req, _attributes);
		// Stored last, so the content type header always wins over a transferred attribute of the
		// same name.
		_attributes.put("javax.servlet.include.content_type",
				req.getHeader("javax.servlet.include.content_type"));
	}

    private void extractAttributesFromHeaders(HttpServletRequest req,
            final Map<String, Object> attributes) {
        for (Enumeration<?> e = req.getHeaders(REQUEST_ATTRIBUTE_HEADER); e.hasMoreElements();) {
            String header = (String) e.nextElement();
            // Splits at the first "=", so names cannot contain "=" but the Base64 padding in
            // values can. A header with no "=" makes the constructor fail with
            // IllegalArgumentException.
            int i = header.indexOf('=');
            if (i == -1) throw new IllegalArgumentException("Illegal header format");
            String name = header.substring(0, i);
            Object value = decodeHeaderValue(header.substring(i + 1));
            attributes.put(name, value);
        }
    }

    @Override
	public Object getAttribute(String name) {
        // A null stored here, such as a missing path info or an empty transferred value, falls
        // through to the wrapped request.
        Object value = _attributes.get(name);
		if (value == null) value = super.getAttribute(name);
		return value;
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// The set removes names present in both sources, and it still includes names whose stored
		// value is null.
		Set<String> names = new HashSet<String>(_attributes.keySet());
		names.addAll(Collections.list(super.getAttributeNames()));
		return Collections.enumeration(names);
	}

	@Override
	public String getContextPath() {
		return _contextPath;
	}

	@Override
    public String getPathInfo() {
		return _pathInfo;
	}

	@Override
    public String getQueryString() {
		return _queryString;
	}

	@Override
    public String getRequestURI() {
		return _requestURI;
	}

	@Override
    public String getServletPath() {
		return _servletPath;
	}
}
