/*
 * Identifies a portlet instance by three parts held in a CompoundId: the context path, the
 * URL-decoded portlet name and an optional instance name. Ids come either from the checking
 * constructor or from fromString, which passes a serialised id straight to CompoundId without null
 * checks or decoding.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.codec.UrlCodec;
import com.belbelio.pm.util.CompoundId;

public class PortletId extends CompoundId
{
    public PortletId(String contextPath, String portletName, String instanceName)
    {
        super(new String[] {contextPath, UrlCodec.decode(portletName), instanceName});
        if (contextPath == null) {
            throw new IllegalArgumentException("context path must not be null");
        }
        if (portletName == null) {
            throw new IllegalArgumentException("portlet name must not be null");
        }
    }

    private PortletId(String id)
    {
        super(id);
    }

    public String getContextPath()
    {
        return asArray()[0];
    }

    public String getPortletName()
    {
        return asArray()[1];
    }

    public String getInstanceName()
    {
        return asArray()[2];
    }

    /**
     * Example: context "/shop", name "cart/view" and instance "a" give "shop.cart.view.a". A name
     * that begins with a slash already yields a leading dot, so no extra dot is added.
     */
    public String asNamespace() {
        StringBuffer namespace = new StringBuffer();
        // The root context's path is empty and adds nothing.
        namespace.append(getContextPath().replaceFirst("^/", ""));
        String portletNs = getPortletName().replace('/', '.');
        if (namespace.length() > 0 && !portletNs.startsWith(".")) {
            namespace.append('.');
        }
        namespace.append(portletNs);
        String instance = getInstanceName();
        if (instance != null) {
            namespace.append('.');
            namespace.append(instance);
        }
        return namespace.toString();
    }

    public static PortletId fromString(String id)
    {
        return new PortletId(id);
    }
}
