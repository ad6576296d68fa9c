/*
 * Adapts an HTTP session into a portlet session: attributes live in the HTTP session, and
 * portlet-scope names get a prefix built from the current portlet instance's id, while portlet
 * instances are kept in an Ehcache keyed by their id. createInstance stores the object under
 * SESSION_KEY, and the servlet container's binding callback sets _httpSession; every method that
 * delegates to the HTTP session needs that binding first. A listener on the cache forwards put,
 * remove and expiry events to an optional PortletInstanceListener. Disposing the cache or
 * unbinding from the HTTP session detaches the two from each other.
 */
package com.belbelio.pm.portlet;

import com.belbelio.libs.collection.FilteredEnumeration;
import com.belbelio.pm.Factory;
import com.belbelio.pm.SessionInvalidator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic portlet session implementation.
 */
public class PortletSession
implements PmPortletSession, HttpSessionBindingListener {

    private static Log _log = LogFactory.getLog(PortletSession.class);

    private final javax.portlet.PortletContext _portletContext;

    private Ehcache _portletInstances;

    private HttpSession _httpSession;

    private PortletInstanceListener _listener;

    /**
     * Before setAttribute the new object has no HTTP session; storing it under SESSION_KEY
     * triggers valueBound, so getId and the attribute methods work once this returns.
     */
    static PortletSession createInstance(
            javax.portlet.PortletContext portletContext, HttpSession session, Ehcache cache) {
        _log.debug("Creating portlet session for HTTP session " + session.getId());
        PortletSession instance = new PortletSession(portletContext, cache);
        session.setAttribute(SESSION_KEY, instance);
        return instance;
    }

    private PortletSession(
            javax.portlet.PortletContext portletContext, Ehcache portletInstanceCache) {
        _portletInstances = portletInstanceCache;
        _portletContext = portletContext;
        
        // The anonymous listener reads _listener when each event arrives, so a listener set after
        // construction still receives later events.
        _portletInstances.getCacheEventNotificationService().registerListener(
                new CacheEventListener() {
            // Left empty, so clearing the cache with removeAll, as reset does, reports nothing to
            // the PortletInstanceListener.
            public void notifyRemoveAll(Ehcache cache) {}
            public void notifyElementUpdated(Ehcache cache, Element element) {}
            public void notifyElementRemoved(Ehcache cache, Element element)
                    throws CacheException {
                if(_listener != null) _listener.removed(getPorletInstance(element));
            }
            public void notifyElementPut(Ehcache cache, Element element) {
                if(_listener != null) _listener.added(getPorletInstance(element));
            }
            public void notifyElementExpired(Ehcache cache, Element element) {
                if(_listener != null) _listener.removed(getPorletInstance(element));
            }
            public void notifyElementEvicted(Ehcache cache, Element element) {}
            // _portletInstances is cleared before SESSION_KEY is removed; the removal fires
            // valueUnbound, whose invalidate(false) then finds no cache and does not try to remove
            // the one being disposed.
            public void dispose() {
                if(_httpSession != null) {
                  _portletInstances = null;
                  _httpSession.removeAttribute(SESSION_KEY);
                }
            }
            public Object clone() throws CloneNotSupportedException {
                return super.clone();
            }
        });
    }
    
    public void setPortletInstanceListener(PortletInstanceListener listener) {
        _listener = listener;
    }

    /**
     * Returns null when no instance is cached under the id.
     */
    public synchronized PortletInstance getPortletInstance(PortletId id) {
        return getPorletInstance(_portletInstances.get(id));
    }
    
    private PortletInstance getPorletInstance(Element element) {
        return (element == null) ? null : (PortletInstance) element.getObjectValue();
    }

    /**
     * A second instance with the same id replaces the first in the cache; setSessionId needs the
     * bound HTTP session, through getId.
     */
    public synchronized void addPortletInstance(PortletInstance instance) {
        _portletInstances.put(new Element(instance.getId(), instance));
        instance.setSessionId(getId());
    }

    /**
     * Application scope lists every HTTP session attribute, including prefixed portlet-scope keys,
     * so this removes portlet-scope data of all portlets too. SESSION_KEY is kept so this object
     * stays bound. Collections.list copies the names first, so removals don't disturb the
     * enumeration.
     */
    public void reset() {
        clearPortletInstances();
        List<String> names = Collections.list(getAttributeNames(javax.portlet.PortletSession.APPLICATION_SCOPE));
        for(String name : names) {
            if(!SESSION_KEY.equals(name)) removeAttribute(name, javax.portlet.PortletSession.APPLICATION_SCOPE);
        }
    }

    public String getId() {
        return _httpSession.getId();
    }

    public javax.portlet.PortletContext getPortletContext() {
        return _portletContext;
    }

    public Enumeration<String> getAttributeNames() {
        return getAttributeNames(javax.portlet.PortletSession.PORTLET_SCOPE);
    }

    /**
     * Any scope other than APPLICATION_SCOPE is treated as portlet scope: only names carrying the
     * current instance's prefix are returned, with the prefix stripped.
     */
    public Enumeration<String> getAttributeNames(int scope) {
        Enumeration<String> names = _httpSession.getAttributeNames();
        return (javax.portlet.PortletSession.APPLICATION_SCOPE == scope) ?
            names : new PortletScopeEnumeration(names, getCurrentKeyPrefix());
    }

    public Object getAttribute(String name) {
        return getAttribute(name, javax.portlet.PortletSession.PORTLET_SCOPE);
    }

    /**
     * A null name throws IllegalArgumentException rather than reaching the HTTP session.
     */
    public Object getAttribute(String name, int scope) {
        assertNotNull(name);
        return _httpSession.getAttribute(createKey(name, scope));
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, javax.portlet.PortletSession.PORTLET_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope) {
        assertNotNull(name);
        _httpSession.setAttribute(createKey(name, scope), value);
    }

    public void removeAttribute(String name) {
        removeAttribute(name, javax.portlet.PortletSession.PORTLET_SCOPE);
    }

    /**
     * The log line runs before the null check, so a null name is logged and then rejected.
     */
    public void removeAttribute(String name, int scope) {
        _log.debug("removeAttribute: " + name + ", " + getScopeName(scope));
        assertNotNull(name);
        _httpSession.removeAttribute(createKey(name, scope));
    }

    public boolean isNew() {
        return _httpSession.isNew();
    }

    public boolean isValid() {
        // Valid only while bound to an HTTP session with its instance cache alive. A portlet
        // session copied into a new HTTP session (as login does) lost its cache with the old one.
        return (_httpSession != null && _portletInstances != null
                && _portletInstances.getStatus() == Status.STATUS_ALIVE);
    }

    /**
     * Full invalidation goes through the SessionInvalidator bean looked up from the portlet
     * context and acts on the HTTP session.
     */
    public void invalidate() {
        invalidate(true);
    }

    /**
     * With false, only the instance cache is removed from its manager, and only while it is still
     * alive.
     */
    private void invalidate(boolean invalidateHttpSession) {
        _log.debug("Invalidating portlet session");
        if(invalidateHttpSession) {
            SessionInvalidator invalidator = 
                (SessionInvalidator) Factory.getBean (
                        getPortletContext(), SessionInvalidator.class);
            invalidator.invalidateSession(_httpSession);
        } else {
            if(_portletInstances != null && 
                    _portletInstances.getStatus() == Status.STATUS_ALIVE) {
                _portletInstances.getCacheManager().removeCache(_portletInstances.getName()); 
            }
        }
    }

    private synchronized void clearPortletInstances() {
        _log.debug("Cleaning portlet instance cache: " + _portletInstances.getName());
        _portletInstances.removeAll();
    }

    public long getCreationTime() {
        return _httpSession.getCreationTime();
    }

    public long getLastAccessedTime() {
        return _httpSession.getLastAccessedTime();
    }

    public int getMaxInactiveInterval() {
        return _httpSession.getMaxInactiveInterval();
    }

    public void setMaxInactiveInterval(int seconds) {
        _httpSession.setMaxInactiveInterval(seconds);
    }

    /**
     * Example: setAttribute("x", v, PORTLET_SCOPE) in instance "abc" stores v under
     * "javax.portlet.p.abc?x"; with APPLICATION_SCOPE it is stored under "x".
     */
    private String createKey(String name, int scope) {
        return (javax.portlet.PortletSession.APPLICATION_SCOPE == scope) ? name : createPortletScopeKey(name);
    }

    private String createPortletScopeKey(String name) {
        return getCurrentKeyPrefix() + name;
    }

    /**
     * Depends on PortletInstance.getCurrent(), so portlet-scope access resolves to whichever
     * instance is current on this call.
     */
    private String getCurrentKeyPrefix() {
        String portletId = PortletInstance.getCurrent().getId().asString();
        return "javax.portlet.p." + portletId + "?";
    }

    private static void assertNotNull(String name) {
        if(name == null) {
            throw new IllegalArgumentException("attribute name must not be null");
        }
    }

    /**
     * Used for logging only; any value other than PORTLET_SCOPE is labelled application scope.
     */
    private static String getScopeName(int scope) {
        return (scope == javax.portlet.PortletSession.PORTLET_SCOPE) ? "portlet scope" : "application scope";
    }

    public void valueBound(HttpSessionBindingEvent event) {
        _httpSession = event.getSession();
    }

    /**
     * The null check makes a repeated unbind do nothing. _httpSession is cleared before
     * invalidate(false), so isValid reports false from here on.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        if(_httpSession != null) {
            _httpSession = null;
            invalidate(false);
        }
    }

    /**
     * Example: with prefix "javax.portlet.p.abc?", the key "javax.portlet.p.abc?x" is accepted and
     * returned as "x", while "other" is skipped.
     */
    public class PortletScopeEnumeration extends FilteredEnumeration<String> {

        private String _prefix;

        public PortletScopeEnumeration(Enumeration<String> e, String prefix) {
            super(e);
            // A null prefix is rejected at construction instead of failing later inside accept.
            if(prefix == null) throw new NullPointerException("prefix must not be null");
            _prefix = prefix;
        }

        protected boolean accept(String item) {
            return item.startsWith(_prefix);
        }

        protected String replace(String item) {
            return item.substring(_prefix.length());
        }
    }
}
