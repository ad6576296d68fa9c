/*
 * Interprets a portal URL whose document path ends with portlet routing segments, and can turn
 * itself into bytes and back. Reading backwards from the end, the path holds a marker equal to the
 * class name of ActionUrl, RenderUrl or ResetUrl, then portlet mode, window state, portlet id, a
 * parameter count, and that many encoded name=value segments. Everything before these segments is
 * the page path. The wrapped PortalUrl is the only state, and every accessor re-reads its
 * segments, so nothing is parsed up front.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.libs.codec.UrlCodec;
import com.belbelio.libs.http.RequestParams;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.Util;
import com.belbelio.pm.HostConfig;
import com.belbelio.pm.InvalidRequestException;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.portlet.PortletId;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletModeException;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

public class RequestUrl implements Serializable {
	private static final long serialVersionUID = 603L;
	private static final String KEY_ACTION_URL = ActionUrl.class.getName();
	private static final String KEY_RENDER_URL = RenderUrl.class.getName();
	private static final String KEY_RESET_URL = ResetUrl.class.getName();
	private final PortalUrl _portalUrl;

	/**
	 * Reverses asBytes; the cast fails with ClassCastException if the bytes hold another type.
	 */
	public static RequestUrl fromBytes(byte[] bytes) {
		return (RequestUrl) Util.asObject(bytes);
	}

	public RequestUrl(PortalUrl portalUrl) {
		_portalUrl = portalUrl;
	}
	
	public RequestUrl(HostConfig config, HttpServletRequest request) throws IOException, InvalidRequestException {
		this(new PortalUrl(config, request));
	}

	public boolean isPortletUrl() {
		String lastElement = getLastElement();
		// An empty path makes the last element null, which matches no marker, so such a URL is
		// treated as a plain page URL.
		return isActionUrl(lastElement) || isRenderUrl(lastElement) || isResetUrl(lastElement);
	}

	public boolean isActionUrl() {
		return isActionUrl(getLastElement());
	}
	
	private static boolean isActionUrl(String lastElement) {
		return KEY_ACTION_URL.equals(lastElement);
	}

	public boolean isRenderUrl() {
		return isRenderUrl(getLastElement());
	}

	private static boolean isRenderUrl(String lastElement) {
		return KEY_RENDER_URL.equals(lastElement);
	}

	public boolean isResetUrl() {
		return isResetUrl(getLastElement());
	}

	private static boolean isResetUrl(String lastElement) {
		return KEY_RESET_URL.equals(lastElement);
	}

	public PortalUrl getPortalUrl() {
		// For a portlet URL the routing segments are stripped. For example,
		// /docs/index/a=1/1/pid/-/view/<marker> becomes /docs/index. Other URLs are returned
		// unchanged.
		return isPortletUrl() ? new PortalUrl(_portalUrl, getDocumentPath()) : _portalUrl;
	}

	public String getRedirectUrl() {
		String redirectUrl = getPortalUrl().asString();
		if (isPortletUrl()) {
			RequestParams params = new RequestParams();
			params.setMap(getParameterMap());
			if (!params.isEmpty()) {
				// The query is added only when the path carried at least one parameter, so a count
				// of 0 yields the bare page URL.
				redirectUrl += "?" + params.asString(false);
			}
		}
		return redirectUrl;
	}

	public PortletId getPortletId() {
		return PortletId.fromString(getElement(-4));
	}

	public String getWindowState() throws WindowStateException {
		String element = getElement(-3);
		// A single dash in this segment means no state was requested, and it maps to null.
		return "-".equals(element) ? null : element;
	}

	public String getPortletMode() throws PortletModeException {
		String element = getElement(-2);
		return "-".equals(element) ? null : element;
	}
	
	public byte[] asBytes()
	{
		return Util.asBytes(this);
	}

	/**
	 * @see javax.servlet.ServletRequest#getParameterMap()
	 */
	private Map<String, String[]> getParameterMap()
	{
		// Parameters sit at -6 down to -(count+5); with count 2 the loop reads -6 and -7 and stops
		// at -8. A segment without '=' gives its decoded name an empty value. Repeated names
		// collect their values in the order read, nearest the end first.
		int count = getParamCount();
		Map<String, List<String>> paramValues = new HashMap<String, List<String>>(count);
		for (int i = -6; i > -(count + 6); --i)
		{
			String nameAndValue = getElement(i);
			String name;
			String value;
			int sepIndex = nameAndValue.indexOf('=');
			if (sepIndex == -1) {
				name = UrlCodec.decode(nameAndValue);
				value = "";
			} else {
				name = UrlCodec.decode(nameAndValue.substring(0, sepIndex));
				value = UrlCodec.decode(nameAndValue.substring(sepIndex + 1));
			}
			List<String> values = paramValues.get(name);
			if (values == null)
			{
				values = new ArrayList<String>(1);
				paramValues.put(name, values);
			}
			values.add(value);
		}
		Map<String, String[]> result = new HashMap<String, String[]>();
		for (String key: paramValues.keySet())
		{
			List<String> values = paramValues.get(key);
			result.put(key, values.toArray(new String[values.size()]));
		}
		return result;
	}

	private int getParamCount() {
		// A non-numeric count segment fails with NumberFormatException.
		return Integer.parseInt(getElement(-5));
	}

	private Path getDocumentPath() {
		return _portalUrl.getDocumentPath().removeLastElements(5 + getParamCount());
	}

	private String getLastElement() {
		try {
			return _portalUrl.getDocumentPath().getElement(-1);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Unlike getLastElement, a path too short for the requested segment is reported as an
	 * IllegalStateException that carries the full URL.
	 */
	private String getElement(int index) {
		try{
			return _portalUrl.getDocumentPath().getElement(index);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalStateException("invalid portlet url: " + _portalUrl.asString());
		}
	}
}
