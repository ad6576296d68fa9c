/*
 * Render-phase request that reads the instance's render parameters and exposes the nested content
 * and an optional forced language given at construction.
 */
package com.belbelio.pm.portlet.request;

import com.belbelio.pm.host.HostContext;
import com.belbelio.pm.portlet.PmPortalContext;
import com.belbelio.pm.portlet.PmRenderRequest;
import com.belbelio.pm.portlet.PortletInstance;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class RenderRequest extends PortletRequest implements PmRenderRequest {

    private final String _nestedContent;
    private final String _language;

    public RenderRequest(
            HostContext hostContext, HttpServletRequest request, PortletInstance instance,
            PmPortalContext portalContext, String nestedContent, String language) {
        super(hostContext, request, instance, instance.getRenderParams(), portalContext);
        _nestedContent = nestedContent;
        _language = language;
    }

    public String getNestedContent() {
        return _nestedContent;
    }

    /**
     * Preferences obtained during render are read-only.
     */
    protected boolean arePreferencesModifiable() {
        return false;
    }

    @Override
    protected List<Locale> getRequestedLocales() {
        // A given language replaces the client's locales entirely: "de" yields a single
        // Locale("de"), which getLocale and getLocales both use.
        return _language == null
                ? super.getRequestedLocales() : Collections.singletonList(new Locale(_language));
    }

}
