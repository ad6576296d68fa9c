/*
 * Authenticates logins, reads group memberships and reads configured user attributes from an LDAP
 * directory through JNDI. Once the properties are set, afterPropertiesSet resolves the provider
 * URL's host to all its IP addresses and opens one bound context per address, each wrapped in an
 * ActivityState kept in _activityList. Every search goes through search, which takes contexts from
 * getLdapDirectory in round-robin order and deactivates a server whose search fails; an inactive
 * server is retried only after _reactivationSeconds. When no server is active, one request fails
 * with ReinitDirectoriesException and the following one rebuilds every context; a positive
 * _reInitSeconds also forces periodic rebuilds.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.ldap.UnsolicitedNotificationEvent;
import javax.naming.ldap.UnsolicitedNotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class LdapUserDirectory implements UserDirectory, InitializingBean {
    private static Log _log = LogFactory.getLog(LdapUserDirectory.class);

    /**
     * Key inside each attribute definition map; only the value "list" makes an attribute
     * multi-valued, and any other value or none means single.
     */
    private static final String CONFIG_TYPE = "type";
    private static String TYPE_LIST = "list";
    private static String TYPE_SINGLE = "single";

    private String _providerUrl;
    private String _bindDn;
    private String _bindPassword;

    private String _userSearchBase;
    private String _groupSearchBase;

    private String _userFilter;
    private String _groupFilter;

    private String _attrGroupId;
    /**
     * Attribute name to definition map; its keys are the LDAP attribute names that fetchAttributes
     * requests, and afterPropertiesSet replaces null with an empty map.
     */
    private Map _attributes;
    private Map _attributeTypes; // attributeName -> single|list
    /**
     * Keys of _attributes as an array, built once in initializeAttributes so each fetchAttributes
     * search asks for exactly these attributes.
     */
    private String[] _ldapAttributeNames;

    /**
     * When true, the group filter is filled with the user's full DN found by a user search; when
     * false, with the raw login.
     */
    private boolean _useDnForGroupMembership;

    /**
     * Slot in _activityList tried next; reset to 0 whenever the list is rebuilt, since the new
     * list may be shorter.
     */
    private int _roundRobinIndex = 0;
    private int _reactivationSeconds = 600;

    /**
     * -1 turns periodic rebuilds off; any other value rebuilds all contexts once that many seconds
     * have passed since the last build.
     */
    private int _reInitSeconds = -1;
    /**
     * One ActivityState per IP of the provider host, in the order InetAddress.getAllByName
     * returned them; replaced as a whole by initDirectories.
     */
    private List _activityList;
    private long _lastInit;
    /**
     * Set by the first request that finds no active server; that request fails, and the next one
     * rebuilds all contexts and clears the flag.
     */
    private boolean _nextRequestReInitsDirectories = false;


    // Configuration (Spring)
    public void setProviderUrl(String providerUrl) {
        _providerUrl = providerUrl;
    }

    public void setReInitSeconds(int reInitSeconds) {
        _reInitSeconds = reInitSeconds;
    }

    public void setReactivationSeconds(int reactivationSeconds) {
        _reactivationSeconds = reactivationSeconds;
    }

    public void setBindDn(String bindDn) {
        _bindDn = bindDn;
    }

    public void setBindPassword(String bindPassword) {
        _bindPassword = bindPassword;
    }

    public void setUserSearchBase(String userSearchBase) {
        _userSearchBase = userSearchBase;
    }

    protected String getUserSearchBase() {
        return _userSearchBase;
    }

    public void setAttrGroupId(String groupId) {
        _attrGroupId = groupId;
    }

    protected String getAttrGroupId() {
        return _attrGroupId;
    }

    public void setGroupFilter(String filter) {
        _groupFilter = filter;
    }

    protected String getGroupFilter() {
        return _groupFilter;
    }

    public void setGroupSearchBase(String searchBase) {
        _groupSearchBase = searchBase;
    }

    protected String getGroupSearchBase() {
        return _groupSearchBase;
    }

    public void setUseDnForGroupMembership(boolean useDnForGroupMembership) {
        _useDnForGroupMembership = useDnForGroupMembership;
    }

    public void setUserFilter(String filter) {
        _userFilter = filter;
    }

    protected String getUserFilter() {
        return _userFilter;
    }

    public void setAttributes(Map attributesDefinition) {
        _attributes = attributesDefinition;
    }

    public Set getAttributeNames() {
        return _attributes.keySet();
    }

    // Initialization
    public void afterPropertiesSet() throws Exception {
        // The three bind properties must be set before any connection is opened; a missing one
        // stops startup with IllegalStateException.
        assertInitialized(_providerUrl, "provider url");
        assertInitialized(_bindDn,"bind dn");
        assertInitialized(_bindPassword, "bind password");
        initDirectories();
        // This environment is built only for the log line; its password is masked before it is
        // printed.
        Hashtable loggedEnv = createLdapEnvironment(_bindDn, _bindPassword, _providerUrl);
        loggedEnv.put(Context.SECURITY_CREDENTIALS, "***");
        _log.info("initialized. ldap environment: " + loggedEnv);
        // Runs after initDirectories, so _ldapAttributeNames and _attributeTypes are only ready
        // once the servers have been resolved.
        initializeAttributes();
    }

    // Interface
    public final void authenticate(String login, String password)
            throws AuthenticationException, PortalException {
        // LDAP treats a simple bind with a name but an empty password as an unauthenticated bind,
        // which can succeed, so empty passwords are refused before any bind.
        if (null == password || password.length() == 0) {
            throw new AuthenticationException("password must not be null or empty");
        }
        // ReinitDirectoriesException, NameNotFoundException and
        // javax.naming.AuthenticationException are all NamingExceptions, so they are caught first;
        // a missing user and a failed bind become AuthenticationException, everything else
        // PortalException.
        try {
            authenticateUser(login, password);
        } catch (ReinitDirectoriesException e) {
            throw new PortalException(e.getMessage());
        } catch (NameNotFoundException e) {
            throw new AuthenticationException("invalid login: " + login, e);
        } catch (javax.naming.AuthenticationException e) {
            _log.debug("authenticate: AuthenticationException: " + e);
            throw new AuthenticationException("invalid password for login: " + login, e);
        } catch (NamingException e) {
            _log.debug("authenticate: NamingException: " + e);
            throw new PortalException(e);
        }
    }

    public final Set fetchGroups(String login) throws PortalException {
        _log.debug("fetchGroups, login=" + login);
        // An unknown login gives an empty set rather than an error; with DN membership off the
        // group search simply finds nothing, and with it on findUserDn throws
        // NameNotFoundException.
        try {
            Set groupNames = fetchGroupNames(login);
            if (_log.isDebugEnabled()) {
                _log.debug("fetchGroups: login=" + login + ", fetchedNames=" + groupNames);
            }
            return groupNames;
        } catch (ReinitDirectoriesException e) {
            throw new PortalException(e.getMessage());
        } catch (NameNotFoundException e) {
            _log.debug("fetchGroups: not found, login=" + login);
            return Collections.EMPTY_SET;
        } catch (NamingException e) {
            _log.debug("fetchGroups: NamingException: " + e);
            throw new PortalException("cannot fetch groups", e);
        }
    }

    /**
     * Fetches the configured attributes of the given user, or null if the user is not found.
     */
    public Map fetchAttributes(String login) throws AuthenticationException, PortalException {
        try {
            // One subtree search under the user base requests only the configured attributes; when
            // several entries match, the first is used.
            SearchResult ldapSearchResult = findUniqueLdapEntry(_userSearchBase, _userFilter,
                    login, _ldapAttributeNames, true);
            _log.debug("fetchAttributes: login=" + login);
            return convertSearchResult(ldapSearchResult, _ldapAttributeNames);
        } catch (NameNotFoundException e) {
            _log.debug("fetchAttributes: not found login=" + login);
            return null;
        } catch (NamingException e) {
            throw new PortalException("cannot fetch groups", e);
        }
    }

    public Set findLogins(Map attributes) {
        throw new UnsupportedOperationException("not implemented");
    }

    protected Set fetchGroupNames(String login) throws NamingException, NameNotFoundException {
        String userDn = _useDnForGroupMembership ? findUserDn(login) : login;
        _log.debug("fetchGroups, userDn=" + userDn);
        // Only the group id attribute is requested; every value of it in every matching group is
        // collected, duplicates merge in the set, and a group lacking the attribute adds nothing.
        String[] attrs = {_attrGroupId};
        _log.debug("fetchGroups: " +
                " groupSearchBase=" + _groupSearchBase +
                ", groupFilter=" + _groupFilter +
                ", userDn=" + userDn +
                ", attrs=" + attrs);
        NamingEnumeration e = findLdapEntries(_groupSearchBase, _groupFilter, userDn, attrs, true);
        Set groupNames = new HashSet();
        while (e.hasMore()) {
            SearchResult result = (SearchResult) e.next();
            Attribute attribute = result.getAttributes().get(_attrGroupId);
            groupNames.addAll(getValues(attribute));
        }
        return groupNames;
    }

    protected String getAnyFilter(String idSearchFilter) {
        // Fills placeholder {0} with "*", so a filter such as "(uid={0})" becomes "(uid=*)" and
        // matches every entry that has the attribute.
        return MessageFormat.format(idSearchFilter, new String[] {"*"});
    }

    protected void authenticateUser(String login, String password) throws NamingException {
        // The password is checked by binding as the user's DN on a fresh context to the provider
        // URL itself, not to one resolved IP; a wrong password makes the constructor throw, and
        // success closes the context at once.
        String bindName = findUserDn(login);
        new InitialDirContext(createLdapEnvironment(bindName, password)).close();
    }

    protected SearchResult findUniqueLdapEntry(String searchBase, String searchFilter, String id,
            String[] searchAttrs, boolean isSubtreeSearch)
            throws NamingException, NameNotFoundException {
        NamingEnumeration e = findLdapEntries(searchBase, searchFilter, id, searchAttrs,
                isSubtreeSearch);
        // No match at all is reported as NameNotFoundException, which the public methods turn into
        // a failed login, an empty group set or a null attribute map.
        if (!e.hasMore()) {
            throw new NameNotFoundException("No entries found for id \'" + id + "\' " +
                    "in context \'" + searchBase + "\' using filter \'" + searchFilter + "\'");
        }
        SearchResult result = (SearchResult) e.next();
        if (e.hasMore()) {
            _log.warn("findUniqueLdapEntry: too many entries, using first one: " +
                    "searchBase='" + searchBase + "', " +
                    "filter='" + searchFilter + "', " +
                    "id='" + id + "'");
        }
        return result;
    }

    protected NamingEnumeration findLdapEntries(String searchBase, String searchFilter,
            String id, String[] searchAttrs, boolean isSubtreeSearch)
            throws NamingException, NameNotFoundException {
        _log.debug("findLdapEntries: searchBase='" + searchBase + "', " +
                "filter='" + searchFilter + "', " +
                "id='" + id + "'");
        // With an id, the filter keeps its {0} placeholder and the id travels as a filter
        // argument, which JNDI encodes inside the filter; a null id switches to the wildcard
        // filter with no arguments.
        String[] filterArgs = null;
        if (id == null) {
            searchFilter = getAnyFilter(searchFilter);
        } else {
            filterArgs = new String[] {id};
        }
        return search(searchBase, searchFilter, filterArgs,
                getSearchControls(searchAttrs, isSubtreeSearch));
    }

    protected String computeName(String[] components) throws NamingException {
        // Starts from an empty name and appends the parsed parts of each component in turn, using
        // the directory's own parser so the string follows LDAP name syntax.
        NameParser parser = getLdapDirectory().getNameParser("");
        Name name = parser.parse("");
        for (int i = 0; i < components.length; i++) {
            Name nameComponent = parser.parse(components[i]);
            name.addAll(nameComponent);
        }
        return name.toString();
    }

    protected ActivityState createActivityState(String ip) {
        // Hook for supplying another state per IP; initDirectories calls it once per resolved
        // address, and the default state connects in its constructor.
        return new DefaultActivityState(ip);
    }

    protected static final Collection getValues(Attribute attr) throws NamingException {
        // A missing attribute yields an empty list, so callers can addAll without checking for
        // null.
        return attr == null ? Collections.EMPTY_LIST : Collections.list(attr.getAll());
    }


    // Private part
    private Map convertSearchResult(SearchResult searchResult, String[] attributeNames) {
        Attributes attributes = searchResult.getAttributes();
        Map result = new HashMap();
        for (int i = 0; i < attributeNames.length; i++) {
            String name = attributeNames[i];
            Attribute attributeData = attributes.get(name);
            // Attributes absent from the entry are left out of the map instead of mapping to null,
            // and a failed value read drops only that attribute.
            if (attributeData != null) {
                try {
                    // List-typed attributes map to a collection of all values; single ones to the
                    // first value returned by attr.get().
                    result.put(name, isMultiValueAttribute(name) ?
                            getValues(attributeData) : attributeData.get());
                } catch (NamingException e) {
                    // log and continue
                    _log.warn("Exception accessing values of attribute " + name, e);
                }
            }
        }
        return result;
    }

    private String findUserDn(String login) throws NamingException {
        _log.debug("findUserDn: login=" + login);
        // An empty attribute array requests no attributes, because only the entry's name is used.
        SearchResult result = findUniqueLdapEntry(_userSearchBase, _userFilter,
                login, new String[] {}, true);
        _log.debug("findUserDn: done, result=" + result);
        // The search result name is relative to the user search base, so the DN is built as
        // namespace root, then search base, then that name.
        return computeName(new String[] {
                getLdapDirectory().getNameInNamespace(),
                _userSearchBase,
                result.getName()
        });
    }

    private SearchControls getSearchControls(String[] searchAttrs, boolean isSubtreeSearch) {
        int scope = isSubtreeSearch ?
                SearchControls.SUBTREE_SCOPE : SearchControls.OBJECT_SCOPE;
        // Zero count and time limits mean no limit; the two trues ask for the entry objects and
        // for following links during the search.
        return new SearchControls(scope, 0, 0, searchAttrs, true, true);
    }

    private NamingEnumeration search(String context, String filter, String[] filterArgs,
            SearchControls controls)
            throws NamingException {
        // A null base searches relative to the root of the chosen context.
        if (context == null) {
            context = "";
        }
        // At most one attempt per known server: a failed search deactivates the server whose
        // context it used, so the next getLdapDirectory call moves on. A
        // ReinitDirectoriesException from getLdapDirectory is also caught here, so with two or
        // more servers the next pass is already the request that rebuilds all contexts.
        for (int i = 0; i < _activityList.size(); i++) {
            _log.debug("search: context=" + context +
                    "; filter=" + filter +
                    "; filterArgs=" + (filterArgs == null ? "null" : Arrays.asList(filterArgs).toString()) +
                    "; controls=" + controls);
            DirContext dirContext = null;
            try {
                dirContext = getLdapDirectory();
                return dirContext.search(context, filter, filterArgs, controls);
            } catch (NamingException e) {
                _log.warn("LDAP search failed", e);
                ActivityState state = getActivityState(dirContext);
                if (state != null) {
                    state.deactivate();
                }
            }
        }
        // All attempts failed; callers report this as PortalException.
        throw new ReinitDirectoriesException();
    }

    /**
     * Synchronized because the round-robin index, the reinit flag and the list rebuild are shared
     * by all request threads.
     */
    private synchronized DirContext getLdapDirectory() throws NamingException {
        doReInitIfNecessary();
        if (!hasActiveDirectories()) {
            if (!_nextRequestReInitsDirectories) {
                _nextRequestReInitsDirectories = true;
                throw new ReinitDirectoriesException();
            } else {
                reinitializeAllDirectories();
                _nextRequestReInitsDirectories = false;
            }
        }
        // Tries each slot at most once, starting at the round-robin index, and advances the index
        // even on success so calls spread over servers; with three servers and index 2 it tries 2,
        // then 0, then 1. getActiveContext may reconnect a server whose timeout is over.
        for (int i = 0; i < _activityList.size(); i++) {
            ActivityState state = (ActivityState) _activityList.get(_roundRobinIndex);
            DirContext ret = state.getActiveContext();
            incrementRoundRobinIndex();
            if (ret != null) {
                _log.debug("Using LDAP server with IP " + state.getIp());
                return ret;
            }
        }
        throw new ReinitDirectoriesException();
    }

    private void reinitializeAllDirectories()
            throws NamingException {
        _log.debug("Reinitializing All Directories");
        // Waits two seconds before rebuilding; an interrupt only ends the wait early.
        try {Thread.sleep(2000);} catch (InterruptedException e) {}
        // Each old state closes its connection and event context before initDirectories replaces
        // the list.
        Iterator it = _activityList.iterator();
        while(it.hasNext()) {
            ActivityState state = (ActivityState) it.next();
            state.closeContext();
        }
        initDirectories();
    }

    private boolean hasActiveDirectories() {
        for (int i = 0; i < _activityList.size(); i++) {
            if (((ActivityState) _activityList.get(i)).isActive()) {
                return true;
            }
        }
        return false;
    }

    private void incrementRoundRobinIndex() {
        // Modulo keeps the index inside the list; callers only run it inside a loop over the list,
        // so the size is above zero.
        _roundRobinIndex = (_roundRobinIndex+1) % _activityList.size();
    }

    private String getHost() {
        String result = null;
        if (_providerUrl.indexOf("://") != -1) {
            result = _providerUrl.substring(_providerUrl.indexOf("://") + 3);
        } else {
            result = _providerUrl;
        }
        if (result.indexOf("?") != -1) {
            result = result.substring(0,  result.indexOf("?"));
        }
        if (result.indexOf("/") != -1) {
            result = result.substring(0,  result.indexOf("/"));
        }
        if (result.indexOf(":") != -1) {
            result = result.substring(0,  result.indexOf(":"));
        }
        return result;
    }

    private String getProviderUrlWithIp(String ip) {
        // An IPv6 address goes into the url in brackets.
        if (ip.indexOf(":") != -1) {
            ip = "[" + ip + "]";
        }
        if (_providerUrl.indexOf("://") != -1) {
            return _providerUrl.replaceFirst("://" + getHost(), "://" + ip);
        } else {
            return _providerUrl.replaceFirst(getHost(), ip);
        }
    }

    private void initDirectories() {
        try {
            // Each new state connects in its constructor, so a server that is down now simply
            // starts inactive; a host that does not resolve throws RuntimeException, which stops
            // startup when called from afterPropertiesSet.
            _activityList = new ArrayList();
            // The new list may be shorter than the old one.
            _roundRobinIndex = 0;
            String host = getHost();
            InetAddress[] dirs = InetAddress.getAllByName(host);
            for (int i = 0; i < dirs.length; i++) {
                String ip = dirs[i].getHostAddress();
                _log.debug("Creating connection to LDAP Server " + ip);
                _activityList.add(createActivityState(ip));
            }
        } catch (UnknownHostException e) {
            throw new RuntimeException("Could not create InitialContext. " +
                    "Host " + _providerUrl + " not found.", e);
        }
        // Start of the period that doReInitIfNecessary measures.
        _lastInit = System.currentTimeMillis();
    }

    /**
     * Finds the state by identity of the context the failed search used; null when none matches.
     */
    private synchronized ActivityState getActivityState(DirContext context) {
        Iterator iter = _activityList.iterator();
        while (iter.hasNext()) {
            ActivityState state = (ActivityState) iter.next();
            if (state.getContext() == context) {
                return state;
            }
        }
        return null;
    }

    private void doReInitIfNecessary() throws NamingException {
        if (_reInitSeconds == -1) {
            return;
        }
        // With _reInitSeconds 3600, the first request more than 3,600,000 ms after the last build
        // rebuilds all contexts.
        boolean reInit = (System.currentTimeMillis() > _lastInit + (1000 * _reInitSeconds));
        if (reInit) {
            reinitializeAllDirectories();
        }
    }

    private Hashtable createLdapEnvironment(String bindDn, String bindPassword) {
        return createLdapEnvironment(bindDn, bindPassword, _providerUrl);
    }

    private Hashtable createLdapEnvironment(String bindDn, String bindPassword, String host) {
        Hashtable env = new Hashtable();
        // Sun's LDAP provider; REFERRAL "follow" makes it follow referrals on its own.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, host);
        env.put(Context.SECURITY_PRINCIPAL, bindDn);
        env.put(Context.SECURITY_CREDENTIALS, bindPassword);
        env.put(Context.REFERRAL, "follow");
        // Only the logged copy is masked; the returned environment keeps the real password for the
        // bind.
        Hashtable loggedEnv = (Hashtable) env.clone();
        loggedEnv.put(Context.SECURITY_CREDENTIALS, "***");
        _log.debug("ldap env: " + loggedEnv);
        return env;
    }

    private static void assertInitialized(String property, String name) {
        if (property == null) {
            throw new IllegalStateException(
                    "property \'" + name + "\' has not been set");
        }
    }

    /**
     * Builds the attribute type map and the LDAP attribute names from the attribute definitions.
     */
    private void initializeAttributes() {
        if (_attributes == null) {
            _attributes = Collections.EMPTY_MAP;
        }
        _attributeTypes = new HashMap();
        Iterator e = _attributes.entrySet().iterator();
        while (e.hasNext()) {
            Map.Entry entry = (Map.Entry) e.next();
            String name = (String) entry.getKey();
            Map definition = (Map) entry.getValue();
            // Any type other than "list", including a missing one, counts as single.
            _attributeTypes.put(name,
                    TYPE_LIST.equals(definition.get(CONFIG_TYPE)) ? TYPE_LIST : TYPE_SINGLE);
        }
        _ldapAttributeNames = (String[]) getAttributeNames().toArray(
                new String[_attributes.size()]);
    }

    private boolean isMultiValueAttribute(String attributeName) {
        // Identity comparison holds because _attributeTypes stores only the TYPE_LIST and
        // TYPE_SINGLE constants themselves; an unknown name gives null and counts as single.
        return TYPE_LIST == _attributeTypes.get(attributeName);
    }


    // Private classes
    interface ActivityState {
        public void deactivate();
        public boolean isActive();
        public DirContext getContext();
        public DirContext getActiveContext() throws NamingException;
        public DirContext createInitialDirContext(String providerUrl) throws NamingException;
        public void closeContext();
        public String getIp();
    }

    /**
     * Also listens for directory events, so an error on the connection triggers a reconnect at
     * once.
     */
    private class DefaultActivityState implements ActivityState, UnsolicitedNotificationListener {
        private final String _ip;
        private boolean _active = false;
        /**
         * -1 until the first deactivation; an active state resets it to -1.
         */
        private long _deactivationTime = -1;
        private DirContext _context;
        private EventContext _eventContext;

        DefaultActivityState(String ip) {
            _ip = ip;
            initializeContext();
        }

        public void deactivate() {
            _deactivationTime = System.currentTimeMillis();
            _active = false;
        }

        public boolean isActive() {
            // A state whose context never opened counts as inactive even when _active is set.
            return _active && (_context != null);
        }

        /**
         * True once the timeout has elapsed. A server deactivated at
         * time t with 600 seconds turns true after t + 600000 ms.
         */
        private boolean isDeactivationTimeOutOver() {
            return System.currentTimeMillis() >
                    (_deactivationTime + (_reactivationSeconds * 1000));
        }

        public DirContext getContext() {
            return _context;
        }

        public DirContext getActiveContext() throws NamingException {
            // An inactive server gets one reconnect attempt once its timeout is over; a failed
            // attempt deactivates again and restarts the timeout, so retries come at most once per
            // _reactivationSeconds.
            if (!_active) {
                if (isDeactivationTimeOutOver()) {
                    reinitializeContext();
                    if (isActive()) {
                        return _context;
                    }
                }
                return null;
            }
            return _context;
        }

        private void initializeContext() {
            String providerUrl = getProviderUrlWithIp(_ip);
            try {
                _context = createInitialDirContext(providerUrl);
                // The listener registration on the user base is what lets namingExceptionThrown
                // reconnect; if the lookup or registration fails, the server is deactivated even
                // though the context opened.
                _eventContext = (EventContext) _context.lookup(_userSearchBase);
                _eventContext.addNamingListener("", EventContext.ONELEVEL_SCOPE, this);
                _deactivationTime = -1;
                _active = true;
            } catch (NamingException e) {
                _log.warn("Context for ip " + _ip + " deactivated during initialize.");
                deactivate();
            }
        }

        public DirContext createInitialDirContext(String providerUrl) throws NamingException {
            return new InitialDirContext(createLdapEnvironment(_bindDn, _bindPassword, providerUrl));
        }

        /**
         * Synchronized on the state, since a reconnect can run from a request thread and from the
         * event thread.
         */
        private synchronized void reinitializeContext() throws NamingException {
            _log.info("Trying to reinitiallize Context for ip " + _ip);
            closeContext();
            initializeContext();
        }

        public void closeContext() {
            // Deactivates first, so the state reads inactive even when closing fails.
            deactivate();
            try {
                if (_context != null) {
                    _context.close();
                }
                // The looked-up context shares the connection, which stays open until it is
                // closed too. Closing it interrupts its event thread, which is this thread when
                // namingExceptionThrown reconnects; the reconnect must not see that interrupt.
                if (_eventContext != null) {
                    boolean interrupted = Thread.currentThread().isInterrupted();
                    _eventContext.close();
                    if (!interrupted) {
                        Thread.interrupted();
                    }
                }
            } catch (NamingException e) {
                _log.warn("Could not close LDAP Context with IP " + _ip, e);
            }
        }

        public void notificationReceived(UnsolicitedNotificationEvent e) {
            _log.debug("Received notification: " + e);
        }

        public void namingExceptionThrown(NamingExceptionEvent e) {
            _log.debug("Received exception: " + e);
            try {
                // Reconnects immediately on the event thread; a failed reconnect leaves the server
                // inactive, so requests skip it until the timeout is over.
                reinitializeContext();
            } catch (NamingException ne) {
                deactivate();
            }
        }

        public String getIp() {
            return _ip;
        }
    }

    /**
     * Signals that no server is usable; the public methods turn it into PortalException, and after
     * getLdapDirectory throws it for lack of active servers, the next call rebuilds all contexts.
     */
    private static class ReinitDirectoriesException extends NamingException {
        private static final long serialVersionUID = -6677279714004458383L;

        ReinitDirectoriesException() {
            super("No active context found. Next request reinitializes all contexts");
        }
    }
}
