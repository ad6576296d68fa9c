/*
 * Backs Velocity's resource cache with an Ehcache registered under the Ehcache class name as an
 * application attribute. If none is registered, the field stays null and every operation falls
 * back. get returns null, put and remove store nothing, and the key iterator is empty, so
 * templates are not cached.
 */
package com.belbelio.pm.velocity;

import java.util.Collections;
import java.util.Iterator;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.ResourceCache;

public class TemplateCache implements ResourceCache {

    private Ehcache _cache;

    public void initialize(RuntimeServices rs) {
        _cache = (Ehcache) rs.getApplicationAttribute(Ehcache.class.getName());
    }

    public Resource get(Object key) {
        Element element = _cache == null ? null : _cache.get(key);
        return element == null ? null : (Resource) element.getObjectValue();
    }

    public Resource put(Object key, Resource resource) {
        if (_cache != null) {
            _cache.put(new Element(key, resource));
        }
        return resource;
    }

    public Resource remove(Object key) {
        // The resource is read before removal so it can be returned, or null if absent.
        Resource resource = get(key);
        if (_cache != null) {
            _cache.remove(key);
        }
        return resource;
    }

    public Iterator<?> enumerateKeys() {
        return _cache == null
                ? Collections.EMPTY_LIST.iterator()
                : _cache.getKeysWithExpiryCheck().iterator();
    }
}
