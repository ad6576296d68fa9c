/*
 * Wraps an optional javax.portlet.Portlet in a PortletInstance so tests can drive action and
 * render calls through the portlet container. When no portlet is wrapped, both calls do nothing.
 * The instance and nested-content capabilities come from the marker interfaces the wrapped portlet
 * implements. Locales are fixed to English and only text/html is accepted.
 */
package com.belbelio.pm.test;

import com.belbelio.pm.portlet.InstanceSupport;
import com.belbelio.pm.portlet.MarkupCache;
import com.belbelio.pm.portlet.NestedContentSupport;
import com.belbelio.pm.portlet.PmActionRequest;
import com.belbelio.pm.portlet.PmActionResponse;
import com.belbelio.pm.portlet.PmPortletContext;
import com.belbelio.pm.portlet.PmRenderRequest;
import com.belbelio.pm.portlet.PmRenderResponse;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.PortletInstance;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import javax.portlet.Portlet;
import javax.portlet.PortletException;

public class MockPortletInstance extends PortletInstance {

    private final Portlet _portlet;

    public MockPortletInstance(PortletId id, PmPortletContext portletContext,
            Portlet portlet) {
        super(id, portletContext, null);
        _portlet = portlet;
    }

    public MockPortletInstance(PortletId id, PmPortletContext portletContext) {
        // Wraps no portlet, so processAction and renderMarkup become no-ops and both support
        // checks report false.
        this(id, portletContext, null);
    }

    @Override
    protected Set<Locale> getValidLocales() {
        return Collections.singleton(Locale.ENGLISH);
    }

    @Override
    protected void processAction(PmActionRequest request,
            PmActionResponse response) throws PortletException, IOException {
        if (_portlet != null) _portlet.processAction(request, response);
    }

    @Override
    protected MarkupCache renderMarkup(PmRenderRequest request,
            PmRenderResponse response) throws PortletException, IOException {
        if (_portlet != null) _portlet.render(request, response);
        // Returns null whether or not a portlet rendered, so no markup is ever handed back for
        // caching.
        return null;
    }

    public boolean supportsMimeType(String mimeType) {
        return "text/html".equals(mimeType);
    }

    @Override
    public boolean supportsInstance() {
        // instanceof is false for null, so an instance without a portlet never claims either
        // capability.
        return (_portlet instanceof InstanceSupport);
    }

    @Override
    public boolean supportsNestedContent() {
        return (_portlet instanceof NestedContentSupport);
    }

    @Override
    protected String getPortletName(Locale displayLocale) {
        // Without a wrapped portlet, the name is this class's name.
        return (_portlet == null ? this : _portlet).getClass().getName();
    }
}
