/*
 * Rewrites portlet markup by replacing each wsrp_rewrite?…/wsrp_rewrite token with a consumer-side
 * URL. rewrite scans the markup, parseParameters turns each token body into a map, and rewriteUri
 * uses wsrp-urlType to choose a render URL, an action URL or a proxied resource path.
 * adjustPortletUrl applies mode, window state, secure flag and state parameters to render and
 * action URLs. Each resource URI is stored under a new numeric id for the life of this instance,
 * and getResourceUrl looks it up later by that id.
 */
package com.belbelio.pm.wsrp;

import com.belbelio.libs.codec.UrlCodec;
import com.belbelio.pm.PortalUrl;
import com.belbelio.pm.portlet.CustomPortletMode;
import com.belbelio.pm.portlet.CustomWindowState;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.ResourceProxyController;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.portlet.PortletModeException;
import javax.portlet.PortletSecurityException;
import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.portlet.WindowStateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortletUrlRewriter implements UrlRewriter {
	private static final Pattern QUERY_PAIR_PATTERN = Pattern.compile("&(amp;)?");
    private static final String REWRITE_START = "wsrp_rewrite?";
	private static final String REWRITE_END = "/wsrp_rewrite";
    private static final String URL_TYPE = "wsrp-urlType";
    static final String URL_TYPE_RESOURCE = "resource";
	static final String URL = "wsrp-url";
	static final String REQUIRES_REWRITE = "wsrp-requiresRewrite";
	static final String URL_TYPE_BLOCKING_ACTION = "blockingAction";
	static final String URL_TYPE_RENDER = "render";
	static final String NAVIGATIONAL_STATE = "wsrp-navigationalState";
    static final String INTERACTION_STATE = "wsrp-interactionState";
	static final String PORTLET_MODE = "wsrp-mode";
	static final String WINDOW_STATE = "wsrp-windowState";
	static final String SECURE = "wsrp-secureURL";
	private final Log _log = LogFactory.getLog(getClass());
	private final String _servletPath;
	private final RenderResponse _response;
	/**
	 * Resource URIs keyed by the id handed to ResourceProxyController. Entries are only ever
	 * added, so each rewrite on this instance makes the map larger.
	 */
	private final Map<String, String> _resourceUrlById;
	private final PortalUrl _portalUrl;
	/**
	 * The last id issued. addResourceUri pre-increments it, so ids run 1, 2, 3 within one
	 * instance.
	 */
	private long _lastResourceId;

	public PortletUrlRewriter(RenderResponse response, String servletPath, PortalUrl portalUrl) {
		_servletPath = servletPath;
		_resourceUrlById = new HashMap<String, String>();
		_lastResourceId = 0;
		_response = response;
		_portalUrl = portalUrl;
	}

    /**
     * Copies text outside tokens unchanged and puts the rewritten URL in place of each token. For
     * example, "a wsrp_rewrite?wsrp-urlType=render/wsrp_rewrite b" becomes "a " plus a render URL
     * plus " b".
     */
    public String rewrite(String markup, PortletId portletId) throws IOException {
        StringBuffer result = new StringBuffer("");
        int markupIndex = 0;
        while (markupIndex < markup.length()) {
            int rewriteStartPos = markup.indexOf(REWRITE_START, markupIndex);
            if (rewriteStartPos != -1) {
                int uriStart = rewriteStartPos + REWRITE_START.length();
                int rewriteEndPos = markup.indexOf(REWRITE_END, uriStart);
                if (rewriteEndPos != -1) {
                    result.append(markup, markupIndex, rewriteStartPos);
					String uri = markup.substring(uriStart, rewriteEndPos);
					Map<String, String> parameters = parseParameters(uri);
					// The type is removed before dispatch so that adjustPortletUrl does not report
					// it as an extra value.
					String urlType = parameters.remove(URL_TYPE);
                    result.append(rewriteUri(urlType, portletId, parameters));
                    markupIndex = rewriteEndPos + REWRITE_END.length();
                } else {
                    result.append(markup, markupIndex, markup.length());
                    markupIndex = markup.length();
                }
            } else {
                result.append(markup, markupIndex, markup.length());
                markupIndex = markup.length();
            }
        }
        return result.toString();
    }

	String rewriteUri(String urlType, PortletId portletId, Map<String, String> params)
			throws IOException {
		// A missing type gives null and throws, as any other unknown type does, so one bad token
		// fails the whole markup.
		if (URL_TYPE_RESOURCE.equals(urlType)) {
			return createResourceUri(portletId, params);
		} else if (URL_TYPE_RENDER.equals(urlType)) {
			return adjustPortletUrl(params, _response.createRenderURL()).toString();
		} else if (URL_TYPE_BLOCKING_ACTION.equals(urlType)) {
			return adjustPortletUrl(params, _response.createActionURL()).toString();
		} else {
			throw new IOException("Unsupported URL type: " + urlType);
		}
	}

	/**
	 * Each known key is removed from params as it is applied. If the URL rejects a mode, state or
	 * secure flag, the problem is logged and skipped, and the rewrite continues.
	 */
	private PortletURL adjustPortletUrl(Map<String, String> params, PortletURL portletURL) {
		String mode = TransformerHelper.removeWsrpNamespace(params.remove(PORTLET_MODE));
		if (mode != null) {
			try {
				portletURL.setPortletMode(CustomPortletMode.create(mode));
			} catch (PortletModeException e) {
				_log.warn("Cannot set portlet mode: " + e.getMessage());
			}
		}
		String state = TransformerHelper.removeWsrpNamespace(params.remove(WINDOW_STATE));
		if (state != null) {
			try {
				portletURL.setWindowState(CustomWindowState.create(state));
			} catch (WindowStateException e) {
				_log.warn("Cannot set window state: " + e.getMessage());
			}
		}
		String secure = params.remove(SECURE);
		if (secure != null) {
			try {
				portletURL.setSecure(Boolean.parseBoolean(secure));
			} catch (PortletSecurityException e) {
				_log.warn("Cannot set secure: " + e.getMessage());
			}
		}
		String navigationalState = params.remove(NAVIGATIONAL_STATE);
		if (navigationalState != null) {
			portletURL.setParameter("wsrp:navigationalState", navigationalState);
		}
		String interactionState = params.remove(INTERACTION_STATE);
		if(interactionState != null) {
			portletURL.setParameter("wsrp:interactionState", interactionState);
		}
		// Anything left here was not recognised; it is dropped and only logged.
		if (!params.isEmpty()) {
			_log.warn("Additional rewrite values: " + params);
		}
		return portletURL;
	}

	private String createResourceUri(PortletId portletId, Map<String, String> params)
			throws IOException {
		// The URL and requiresRewrite values are read with get rather than remove. Only the secure
		// flag is taken out of params.
		String uri = params.get(URL);
		if (uri == null) {
			throw new IOException("Missing resource value " + URL);
		}
		String requiresRewrite = params.get(REQUIRES_REWRITE);
		boolean rewrite;
		// Only the exact lowercase string true turns on rewriting, while the secure flag below
		// goes through parseBoolean and ignores case.
		if (requiresRewrite != null && requiresRewrite.equals(Boolean.TRUE.toString())) {
			rewrite = true;
		} else {
			rewrite = false;
		}
		String onlySecure = params.remove(SECURE);
		boolean secure;
		if (onlySecure != null) {
			secure = Boolean.parseBoolean(onlySecure);
		} else {
			secure = false;
		}
		// parseParameters has decoded the value once.
		String decodedUri = uri;
		// A value that holds an absolute http or https URL stays as decoded once. Any other value
		// is decoded a second time.
		if (!decodedUri.contains("http://") && !decodedUri.contains("https://")){
			decodedUri = UrlCodec.decode(decodedUri);
		}
		String path = _servletPath + ResourceProxyController.createPathInfo(portletId,
				addResourceUri(decodedUri), rewrite);
		// If the resource must be secure but the portal URL is not, the relative path is resolved
		// against a secure copy of the portal URL, which gives an absolute URL. Otherwise the path
		// stays relative to the servlet path.
		if (secure && !_portalUrl.isSecure()) {
			String secureURL = new PortalUrl(_portalUrl, true).asString();
			return URI.create(secureURL).resolve(path).toASCIIString();
		}
		return path;
	}

	private String addResourceUri(String decodedUri) {
		// The first resource on a new instance gets id "1".
		String id = String.valueOf(++_lastResourceId);
		_resourceUrlById.put(id, decodedUri);
		return id;
	}

	/**
	 * Returns null for an id this instance never issued.
	 */
	public String getResourceUrl(String id) {
		return _resourceUrlById.get(id);
	}

	/**
	 * Splits on "&" or "&amp;", so "a=1&amp;b=2" gives {a=1, b=2}. Every pair must contain '='.
	 * Only values are decoded, and a repeated key keeps its last value.
	 */
	private static Map<String, String> parseParameters(String rewriteURL) {
		Map<String, String> params = new HashMap<String, String>();
		String[] pairs = QUERY_PAIR_PATTERN.split(rewriteURL);
		for (int i = 0; i < pairs.length; i++) {
			int separatorIndex = pairs[i].indexOf('=');
			String value = pairs[i].substring(separatorIndex + 1, pairs[i].length());
			params.put(pairs[i].substring(0, separatorIndex), UrlCodec.decode(value));
		}
		return params;
	}
}
