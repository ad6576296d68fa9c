/*
 * Implements a read-only user directory over LDAP. Logins are checked by binding as the user's DN,
 * and groups, members and configured attributes are found by filtered searches. afterPropertiesSet
 * must run first: it requires the provider url, resolves the url's host to every address, opens
 * one ActivityState connection per address and fixes the list of attributes to read. Every
 * directory search goes through search, which takes a context from getLdapDirectory in round-robin
 * order. On a connection-type failure, search deactivates the server that ran the query and ends
 * the request with ReinitDirectoriesException. The public methods turn naming errors into
 * AuthenticationException, PortalException, empty sets or null.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InsufficientResourcesException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.ldap.UnsolicitedNotificationEvent;
import javax.naming.ldap.UnsolicitedNotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * {@link UserDirectory} that reads users, groups and attributes from an existing LDAP server.
 * Nothing is written back to the server.
 * <p/>
 * The host of the provider url may resolve to several IP addresses; the servers are then used
 * round robin, and servers that fail are deactivated for a while.
 * <p/>
 * The directory is configured by setting its properties, e.g. using spring.
 */
public class LdapUserDirectory implements UserDirectory, InitializingBean {

    /**
     * Key read from each attribute definition map; the value "list" makes that attribute
     * multi-valued, and any other value or no value makes it single-valued.
     */
    private static final String CONFIG_TYPE = "type";

    /**
     * These two constants are the only values initializeAttributes puts into _attributeTypes.
     */
    private static String TYPE_LIST = "list";
    private static String TYPE_SINGLE = "single";

    /**
     * A search failure whose class is one of these, or a subclass of one, deactivates the server
     * that ran the search. Any other failure, except a bad filter, yields an empty result instead.
     */
    private static final Class<?>[] REINITIALIZING_NAMING_EXCEPTIONS = new Class<?>[]{
            CommunicationException.class, CannotProceedException.class, InsufficientResourcesException.class,
            InterruptedNamingException.class, NoInitialContextException.class, OperationNotSupportedException.class,
            ServiceUnavailableException.class
    };

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final Log _log = LogFactory.getLog(getClass());

    /**
     * LDAP provider url, like "ldap://ldap.example:389"
     */
    private String _providerUrl;

    /** (optional) bind DN */
    private String _bindDn;

    /** (optional) bind DN's password */
    private String _bindPassword;

    /** context for user search */
    private String _userSearchBase;

    /** context for group search */
    private String _groupSearchBase;

    /** user filter, like "(objectClass=inetOrgPerson)" */
    private String _userFilter;

    /** group filter, like "(objectClass=groupOfUniqueNames)" */
    private String _groupFilter;

    /** group attribute, that actually holds the name of the group, like "cn" */
    private String _attrGroupId;

    /** name of the group's member attribute, like "uniqueMember" */
    private String _attrMemberOf = "uniqueMember";

    /** name of the member's user ID attribute, like "uid" */
    private String _attrUserId = "uid";

    /**
     * Maps each LDAP attribute name to its definition; only the CONFIG_TYPE entry of a definition
     * is read. initializeAttributes replaces null with an empty map.
     */
    private Map<String, Map<String, String>> _attributes;
    /**
     * Maps each configured attribute name to TYPE_LIST or TYPE_SINGLE; filled by
     * initializeAttributes.
     */
    private Map<String, String> _attributeTypes;
    /**
     * The configured attribute names, requested by fetchAttributes and used as the keys of its
     * result; null until afterPropertiesSet has run.
     */
    private String[] _ldapAttributeNames;

    /**
     * When true, member attribute values are full DNs: fetchGroupNames matches on the user's DN
     * from findUserDn, and getLogins resolves each member DN to its user id.
     */
    private boolean _useDnForGroupMembership;

    /**
     * All active or deactive ActiveStates including Context.
     */
    private List<ActivityState> _activityList;

    /**
     * Position in _activityList where the next context search starts; always kept below the list
     * size by incrementRoundRobinIndex.
     */
    private int _roundRobinIndex = 0;

    /**
     * Time in seconds to wait, before a deactivated server is tried again.
     */
    private int _reactivationSeconds = 10 * 60;

    /**
     * Time in seconds to wait, before all Contexts are reinitialized.
     */
    private int _reInitSeconds = -1;

    /**
     * Time when last reinitialization of all directories happened.
     */
    private long _lastInit;
    /**
     * Makes an outage a two-step process: the first request that finds no active server sets this
     * flag and fails, and the next request rebuilds all connections and clears it.
     */
    private boolean _nextRequestReInitsDirectories = false;

    /**
     * Required; afterPropertiesSet throws IllegalStateException while it is null. Its host part is
     * resolved to addresses, and each address takes the host's place in a per-server url.
     */
    public void setProviderUrl(String providerUrl) {
        _providerUrl = providerUrl;
    }

    /**
     * -1, the default, turns periodic reinitialization off; any other value is a period in seconds
     * measured from the last initDirectories.
     */
    public void setReInitSeconds(int reInitSeconds) {
        this._reInitSeconds = reInitSeconds;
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

    /**
     * There is no default; both group searches put this attribute into their filters.
     */
    public void setAttrGroupId(String groupId) {
        _attrGroupId = groupId;
    }

    protected String getAttrGroupId() {
        return _attrGroupId;
    }

    public void setGroupFilter(String filter) {
        _groupFilter = filter;
    }

    /**
     * With a member filter, "(objectClass=groupOfUniqueNames)" becomes
     * "(&(objectClass=groupOfUniqueNames)(uniqueMember={0}))". The JNDI search fills {0} from its
     * filter arguments and escapes the value.
     */
    protected String getGroupFilter(boolean includeMemberFilter) {
        return includeMemberFilter ? getFilter(new String[]{_groupFilter, _attrMemberOf + "={0}"}, '&') : _groupFilter;
    }

    public void setGroupSearchBase(String searchBase) {
        _groupSearchBase = searchBase;
    }

    protected String getGroupSearchBase() {
        return _groupSearchBase;
    }

    /**
     * If <code>true</code> DN is used insted of userid to resolve group membership.
     * @param useDnForGroupMembership
     */
    public void setUseDnForGroupMembership(boolean useDnForGroupMembership) {
        _useDnForGroupMembership = useDnForGroupMembership;
    }

    public void setUserFilter(String filter) {
        _userFilter = filter;
    }

    /**
     * For example "(objectClass=inetOrgPerson)" with the default uid attribute becomes
     * "(&(objectClass=inetOrgPerson)(uid={0}))", and the login is substituted for {0}.
     */
    protected String getUserFilter(boolean includeUserIdFilter) {
        return includeUserIdFilter ? getFilter(new String[]{_userFilter, _attrUserId + "={0}"}, '&') : _userFilter;
    }

    /**
     * The map keys are LDAP attribute names and are also the keys of the map fetchAttributes
     * returns; setting type "list" in a definition returns all of that attribute's values.
     */
    public void setAttributes(Map<String, Map<String, String>> attributesDefinition) {
        this._attributes = attributesDefinition;
    }

    /**
     * Returns the key set of _attributes itself; afterPropertiesSet guarantees that map is not
     * null.
     */
    public Set<String> getAttributeNames() {
        return _attributes.keySet();
    }

    /**
     * The order matters: the url check precedes initDirectories, which parses it. initDirectories
     * resolves the host and connects to each address, but an unreachable server only starts out
     * deactivated. An unknown host throws RuntimeException and stops startup.
     */
    public void afterPropertiesSet() throws Exception {
        assertInitialized(_providerUrl, "provider url");
        initDirectories();

        // A null password is passed, so the logged environment never holds credentials.
        _log.info("initialized. ldap environment: " + createLdapEnvironment(_bindDn, null, _providerUrl));

        initializeAttributes();
    }

    /**
     * Authenticate a user using his username and password.
     */
    public final void authenticate(final String login, final String password)
            throws AuthenticationException, PortalException {
        // An LDAP simple bind with a DN and an empty password may be accepted as an
        // unauthenticated bind, so such a password is refused before any bind is tried.
        if (password == null || password.length() == 0) {
            throw new AuthenticationException("password must not be null or empty");
        }
        // The catch order matters because every handled type is a NamingException. No active
        // server gives a PortalException; no user entry gives "invalid login"; a failed bind gives
        // "invalid password"; any other naming error gives a PortalException.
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

    /**
     * Return all groups associated with a given login. Subgroups are not
     * returned.
     */
    public final Set<String> fetchGroups(final String login) throws PortalException {
        _log.debug("fetchGroups, login=" + login);
        // A NameNotFoundException here, for example from findUserDn when DN membership is on and
        // no user entry exists, is treated as a user with no groups.
        try {
            Set<String> groupNames = fetchGroupNames(login);
            if (_log.isDebugEnabled()) {
                _log.debug("fetchGroups: login=" + login + ", fetchedNames=" + groupNames);
            }
            return groupNames;
        } catch (ReinitDirectoriesException e) {
            throw new PortalException(e.getMessage());
        } catch (NameNotFoundException e) {
            _log.info("fetchGroups: not found, login=" + login);
            // user unknown -- no groups
            return Collections.emptySet();
        } catch (NamingException e) {
            _log.debug("fetchGroups: NamingException: " + e);
            throw new PortalException("cannot fetch groups", e);
        }

    }

    public Map<String, ?> fetchAttributes(final String login) throws PortalException {
        try {
            // Subtree search under the user base for the entry whose user id equals the login. An
            // unknown login returns null rather than an empty map. No active server is not caught
            // on its own here, so it reaches the caller wrapped in the general PortalException.
            final SearchResult ldapSearchResult =
                    findUniqueLdapEntry(_userSearchBase, getUserFilter(true), login, _ldapAttributeNames, true);

            _log.debug("fetchAttributes: login=" + login);
            // Every configured attribute name appears in the returned map, with a null value when
            // the entry lacks that attribute.
            return convertSearchResult(ldapSearchResult, _ldapAttributeNames);
        } catch (NameNotFoundException e) {
            // user unknown
            _log.debug("fetchAttributes: not found login=" + login);
            return null;
        } catch (NamingException e) {
            throw new PortalException("cannot fetch attributes", e);
        }
    }

    /**
     * Return all logins which are members of the given group. Subgroups are
     * not returned.
     */
    public Set<String> fetchMembers(final String group) throws PortalException {
        // A group that cannot be found gives an empty set, just as a group with no members does.
        try {
            Set<String> names = fetchMemberLogins(group);
            if (_log.isDebugEnabled()) {
                _log.debug("fetchMembers: group=" + group + ", fetchedNames=" + names);
            }
            return names;
        } catch (ReinitDirectoriesException e) {
            throw new PortalException(e.getMessage());
        } catch (NameNotFoundException e) {
            // group not found
            _log.debug("fetchMembers: not found, group=" + group);
            return Collections.emptySet();
        } catch (NamingException e) {
            _log.debug("fetchMembers: NamingException: " + e);
            throw new PortalException("cannot fetch groups", e);
        }
    }

    /**
     * Every group entry whose group id attribute equals the name contributes its member values. If
     * two entries share the name, their members are merged, and an entry without the member
     * attribute adds nothing.
     */
    private Set<String> fetchMemberLogins(String group) throws NamingException, NameNotFoundException {
        String[] attrs = new String[]{_attrMemberOf};

        NamingEnumeration<SearchResult> e = findLdapEntries(_groupSearchBase,
                getFilter(new String[]{_groupFilter, _attrGroupId + "={0}"}, '&'), group, attrs, true);

        List<String> memberValues = new ArrayList<String>();
        while (e.hasMore()) {
            final SearchResult result = e.next();
            Attribute attribute = result.getAttributes().get(_attrMemberOf);
            memberValues.addAll(getValues(attribute));
        }
        return getLogins(memberValues);
    }

    /**
     * Without DN membership the member values already are logins and are only de-duplicated. With
     * it, each DN is read by an object-scope search at the DN itself. The user filter there has no
     * {0}, so the filter argument is unused. Any NamingException for one DN, including the one for
     * no active server, is logged and skips just that member.
     */
    private Set<String> getLogins(List<String> memberValues) {
        Set<String> logins = new HashSet<String>();
        if (!_useDnForGroupMembership) {
            logins.addAll(memberValues);
            return logins;
        }

        _log.debug("transformimg Dn members: " + memberValues);
        for (String dn : memberValues) {
            try {
                final SearchResult userSearchResult = findUniqueLdapEntry(dn, getUserFilter(false), null,
                        new String[]{_attrUserId}, false);
                Attribute attribute = userSearchResult.getAttributes().get(_attrUserId);
                logins.addAll(getValues(attribute));
            } catch (NameNotFoundException e) {
                _log.warn("Member Dn not found: " + dn);
            } catch (NamingException e) {
                _log.error("Member Dn resolving failed: " + dn, e);
            }
        }

        return logins;
    }

    /**
     * Always throws; finding logins by attributes is not supported.
     */
    public Set<String> findLogins(Map<String, ?> attributes) {
        throw new UnsupportedOperationException("not implemented");
    }

    // ------------- to override ---------------------------

    /**
     * Returns the names of all groups the given login is a member of. Can be overridden.
     */
    protected Set<String> fetchGroupNames(final String login) throws NamingException, NameNotFoundException {
        // The value matched against the group member attribute: the user's full DN, such as
        // "uid=jo,ou=people,dc=ex", in DN mode, otherwise the login itself.
        String userDn = _useDnForGroupMembership ? findUserDn(login) : login;
        _log.debug("fetchGroups, userDn=" + userDn);
        String[] attrs = new String[]{_attrGroupId};
        _log.debug("fetchGroups:  groupSearchBase=" + _groupSearchBase + ", groupFilter=" + getGroupFilter(true)
                + ", userDn=" + userDn + ", attrs=" + attrs);
        // Collects the group id values of all matching groups; a group entry without that
        // attribute adds nothing.
        NamingEnumeration<SearchResult> e = findLdapEntries(_groupSearchBase, getGroupFilter(true), userDn, attrs, true);

        final Set<String> groupNames = new HashSet<String>();
        while (e.hasMore()) {
            final SearchResult result = e.next();
            final Attribute attribute = result.getAttributes().get(_attrGroupId);
            groupNames.addAll(getValues(attribute));
        }
        return groupNames;
    }

    // ------------- utils ---------------------------

    protected String getFilter(final String[] filters, final char operator) {
        // A single filter is returned unchanged, even without parentheses. Otherwise each part is
        // parenthesized if needed and all parts are joined under the operator:
        // {"(objectClass=person)", "uid={0}"} with '&' gives "(&(objectClass=person)(uid={0}))".
        // Every element must be non-null, or startsWith throws NullPointerException, so the user
        // and group filters must be configured.
        if (filters.length == 1) {
            return filters[0];
        } else {
            final StringBuffer filter = new StringBuffer();
            filter.append("(").append(operator);

            for (int i = 0; i < filters.length; i++) {
                String f = filters[i];
                if (!f.startsWith("(")) {
                    f = "(" + f + ")";
                }
                filter.append(f);
            }
            filter.append(")");
            return filter.toString();
        }
    }

    /**
     * findUserDn uses the round-robin contexts, but the bind uses the configured provider url. The
     * InitialDirContext constructor performs the bind and throws
     * javax.naming.AuthenticationException on a wrong password. On success the context is closed
     * at once, because only the bind result counts.
     */
    protected void authenticateUser(final String login, final String password) throws NamingException {
        // binding with the user's DN and password fails for invalid credentials
        final Hashtable<String, String> env = createLdapEnvironment(findUserDn(login), password);
        new InitialDirContext(env).close();
    }

    /**
     * Finds a ldap entry expected to be unique. The attribute value is expected to be unique in the
     * Search Context
     */
    protected SearchResult findUniqueLdapEntry(final String searchBase,
                                               final String searchFilter,
                                               final String id,
                                               final String[] searchAttrs,
                                               boolean isSubtreeSearch)
            throws NamingException, NameNotFoundException {
        // Returns the first result and logs extra ones. An empty result becomes
        // NameNotFoundException, which the public methods read as "unknown login" or "not found".
        final NamingEnumeration<SearchResult> e = findLdapEntries(searchBase, searchFilter, id, searchAttrs,
                isSubtreeSearch);
        if (e.hasMore()) {
            final SearchResult result = e.next();
            if (e.hasMore()) {
                _log.warn("findUniqueLdapEntry: too many entries, using first one: searchBase='" + searchBase
                        + "', " + "filter='" + searchFilter + "', id='" + id + "'");
            }
            return result;
        } else {
            throw new NameNotFoundException("No entries found for id '" + id + "' " + "in context '"
                    + searchBase + "' using filter '" + searchFilter + "'");
        }
    }

    protected NamingEnumeration<SearchResult> findLdapEntries(final String searchBase,
                                                              final String searchFilter,
                                                              String id,
                                                              final String[] searchAttrs,
                                                              boolean isSubtreeSearch)
            throws NamingException, NameNotFoundException {
        _log.debug("findLdapEntries: searchBase='" + searchBase + "', filter='" + searchFilter + "', id='" + id + "'");
        // A null id is replaced, so filterArgs always has one element for {0}; filters without
        // {0}, such as the plain user filter in getLogins, ignore it.
        String[] filterArgs = null;
        if (id == null) {
            id = "*"; // any entry
        }
        filterArgs = new String[]{id};
        return findLdapEntriesWithFilter(searchBase, searchFilter, filterArgs,
                searchAttrs, isSubtreeSearch);
    }

    protected NamingEnumeration<SearchResult> findLdapEntriesWithFilter(final String searchBase,
                                                                        final String searchFilter,
                                                                        final String[] filterArgs, final String[] searchAttrs,
                                                                        boolean isSubtreeSearch)
            throws NamingException, NameNotFoundException {
        return search(searchBase, searchFilter, filterArgs, getSearchControls(searchAttrs, isSubtreeSearch));
    }

    /**
     * Joins the given name parts into one name; surrounding quotes of a part are removed.
     */
    protected String computeName(final String[] parts) throws NamingException {
        // The directory's own name parser is used, so parts are parsed as LDAP names and each is
        // appended as more specific than the ones before. {"dc=ex", "ou=people", "uid=jo"} gives
        // "uid=jo,ou=people,dc=ex". An empty part adds nothing.
        final NameParser parser = getLdapDirectory().getNameParser("");
        final Name name = parser.parse("");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // A part wrapped in double quotes, as a search result name can be, loses the quotes
            // before parsing.
            if (part.startsWith("\"") && part.endsWith("\"")) {
                part = part.substring(1, part.length() - 1);
            }
            name.addAll(parser.parse(part));
        }
        return name.toString();
    }

    // Context management
    protected ActivityState createActivityState(String ip) {
        // Factory for the per-server state; DefaultActivityState already tries to connect in its
        // constructor, and an override can supply another implementation.
        return new DefaultActivityState(ip);
    }

    // ------------- utils ---------------------------

    @SuppressWarnings("unchecked")
    protected static final Collection<String> getValues(Attribute attr) throws NamingException {
        // A missing attribute gives an empty list. Otherwise all values are copied into a list and
        // cast to String without checking.
        return (attr == null) ? Collections.<String> emptyList()
                : (Collection<String>) (Collection<?>) Collections.list(attr.getAll());
    }

    /**
     * Adds an attribute to the given map & resolves List types for attributes, which are multi
     * valued.
     */
    private Map<String, ?> convertSearchResult(SearchResult searchResult, String[] attributeNames) {
        // A missing attribute, or one whose values cannot be read, maps to null. A list-type
        // attribute maps to a collection of all its values, and any other attribute maps to its
        // first value only: a "mail" attribute with two values and no type gives one address.
        final Attributes attributes = searchResult.getAttributes();
        Map<String, Object> result = new HashMap<String, Object>();
        for (int i = 0; i < attributeNames.length; i++) {
            final String name = attributeNames[i];
            final Attribute attributeData = attributes.get(name);
            Object value;
            if (attributeData == null) {
                value = null;
            } else {
                try {
                    value = isMultiValueAttribute(name) ? getValues(attributeData) : attributeData.get();
                } catch (NamingException e) {
                    _log.warn("Exception accessing values of attribute " + name, e);
                    value = null;
                }
            }
            result.put(name, value);
        }
        return result;
    }

    private String findUserDn(final String login) throws NamingException {
        _log.debug("findUserDn: login=" + login);
        // Asks for no attributes because only the entry's name is needed; that name is relative to
        // the user search base.
        final SearchResult result = findUniqueLdapEntry(_userSearchBase, getUserFilter(true), login, new String[0],
                true);
        _log.debug("findUserDn: done, result=" + result);
        // Joins base namespace, search base and relative name into the full DN the bind and DN
        // membership need, for example "dc=ex", "ou=people" and "uid=jo".
        return computeName(new String[]{getLdapDirectory().getNameInNamespace(), _userSearchBase, result.getName()});
    }

    private SearchControls getSearchControls(final String[] searchAttrs, boolean isSubtreeSearch) {
        // Count limit 0 and time limit 0 mean no limit and no timeout; object scope reads only the
        // entry named by the search base.
        int scope = isSubtreeSearch ? SearchControls.SUBTREE_SCOPE : SearchControls.OBJECT_SCOPE;
        return new SearchControls(scope, 0, 0, searchAttrs, true, true);
    }

    private NamingEnumeration<SearchResult> search(String context, String filter, final String[] filterArgs,
                                      SearchControls controls) throws NamingException {
        // A null context searches from the context's own base entry.
        if (context == null) {
            context = "";
        }
        // escape slashes in the context name
        context = (context).replaceAll("/", "\\\\/");
        _log
                .debug("search: context=" + context + "; filter=" + filter + "; filterArgs="
                        + (filterArgs == null ? "null" : Arrays.asList(filterArgs).toString())
                        + "; controls=" + controls);
        // Declared outside the try block so the catch can look up which server ran the failed
        // search.
        DirContext dirContext = null;
        try {
            dirContext = getLdapDirectory();
            // Only errors thrown by this call are handled below; errors raised later while the
            // caller iterates the enumeration reach the caller directly.
            return dirContext.search(context, filter, filterArgs, controls);
        } catch (NamingException e) {
            // A malformed filter, or no active server, is passed on unchanged and deactivates no
            // server.
            if (e instanceof InvalidSearchFilterException || e instanceof ReinitDirectoriesException) {
                throw e;
            }
            _log.warn("LDAP search failed", e);
            // isAssignableFrom also matches subclasses. A failure not in the list, such as a
            // missing search base, falls through to an empty enumeration. findUniqueLdapEntry then
            // reports it as its own NameNotFoundException.
            for (Class<?> exClass : REINITIALIZING_NAMING_EXCEPTIONS) {
                if (exClass.isAssignableFrom(e.getClass())) {
                    ActivityState state = getActivityState(dirContext);
                    if (state != null) {
                        state.deactivate();
                    }
                    // The current request fails, and the next one starts with another server or,
                    // if none is left, the two-step rebuild in getLdapDirectory.
                    throw new ReinitDirectoriesException();
                }
            }
            return new EmptyNamingEnumeration<SearchResult>();
        }
    }

    /**
     * @return the next active context, chosen round robin.
     * @throws NamingException if no directory is active
     */
    private synchronized DirContext getLdapDirectory() throws NamingException {
        // Synchronized because the round-robin index, the server list and the rebuild flag are
        // shared by all callers; a due periodic rebuild happens before a server is chosen.
        doReInitIfNecessary();

        // With every server deactivated, the first request throws ReinitDirectoriesException and
        // sets the flag; the second rebuilds all connections and continues. A rebuild that still
        // leaves no server active ends in the exception after the loop.
        if (!hasActiveDirectories()) {
            if (_nextRequestReInitsDirectories == false) {
                _nextRequestReInitsDirectories = true;
                throw new ReinitDirectoriesException();
            } else {
                reinitializeAllDirectories();
                _nextRequestReInitsDirectories = false;
            }
        }

        // Tries each server at most once, starting at the round-robin index. The index advances
        // even for a server that returns null, so the next call starts after the last server
        // tried. With three servers and index 1, if server 1 is inside its timeout and server 2
        // answers, the next call starts at 0.
        for (int i = 0; i < _activityList.size(); i++) {
            ActivityState state = _activityList.get(_roundRobinIndex);
            DirContext ret = state.getActiveContext();
            incrementRoundRobinIndex();
            if (ret != null) {
                _log.debug("Using LDAP server with IP " + state.getIp());
                return ret;
            }
        }

        throw new ReinitDirectoriesException();
    }

    /**
     * Runs while getLdapDirectory holds the lock, so other requests wait through the two-second
     * pause. An interrupt ends the pause early and is not passed on.
     */
    private void reinitializeAllDirectories() throws NamingException {
        _log.debug("Reinitializing All Directories");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // do nothing
        }
        // Context has to be closed first
        for (ActivityState state : _activityList) {
            // Closes each old connection and its event listener; initDirectories then repeats the
            // DNS lookup, so changed server addresses are picked up.
            state.closeContext();
        }
        initDirectories();
    }

    private boolean hasActiveDirectories() {
        // Check active directories
        for (int i = 0; i < _activityList.size(); i++) {
            if (_activityList.get(i).isActive()) {
                return true;
            }
        }
        return false;
    }

    private void incrementRoundRobinIndex() {
        // The modulo wraps the index back to 0 after the last server.
        _roundRobinIndex = (_roundRobinIndex + 1) % _activityList.size();
    }

    private String getHost() {
        String result = null;
        if (_providerUrl.indexOf("://") != -1) {
            result = _providerUrl.substring(_providerUrl.indexOf("://") + 3);
        } else {
            result = _providerUrl;
        }
        if (result.indexOf('?') != -1) {
            result = result.substring(0, result.indexOf('?'));
        }
        if (result.indexOf('/') != -1) {
            result = result.substring(0, result.indexOf('/'));
        }
        if (result.indexOf(':') != -1) {
            result = result.substring(0, result.indexOf(':'));
        }
        return result;
    }

    private String getProviderUrlWithIp(String ip) {
        // An IPv6 address goes into the url in brackets.
        if (ip.indexOf(':') != -1) {
            ip = "[" + ip + "]";
        }
        if (_providerUrl.indexOf("://") != -1) {
            return _providerUrl.replaceFirst("://" + getHost(), "://" + ip);
        } else {
            return _providerUrl.replaceFirst(getHost(), ip);
        }
    }

    /**
     * Builds one state per address of the provider host, in the resolver's order. Each state
     * connects in its constructor, and a failed connection only leaves that state deactivated.
     */
    private void initDirectories() {
        try {
            _activityList = new ArrayList<ActivityState>();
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
            throw new RuntimeException("Could not create InitialContext. Host " + _providerUrl + " not found.", e);
        }

        // Starts the period that doReInitIfNecessary measures.
        _lastInit = System.currentTimeMillis();
    }

    /**
     * Matches by identity. After the list has been rebuilt, an old context matches nothing and
     * null is returned, so no server is deactivated.
     */
    private synchronized ActivityState getActivityState(DirContext context) {
        for (ActivityState state : _activityList) {
            if (state.getContext() == context) {
                return state;
            }
        }
        return null;
    }

    /**
     * With _reInitSeconds 3600, the first request more than an hour after the last initialization
     * rebuilds all connections; 0 rebuilds on nearly every request.
     */
    private void doReInitIfNecessary() throws NamingException {
        if (_reInitSeconds == -1) {
            return;
        }
        boolean reInit = System.currentTimeMillis() > _lastInit + (1000 * _reInitSeconds);
        if (reInit) {
            reinitializeAllDirectories();
        }
    }

    private Hashtable<String, String> createLdapEnvironment(String bindDn, String bindPassword) {
        return createLdapEnvironment(bindDn, bindPassword, _providerUrl);
    }

    /**
     * The host parameter is a full provider url. A principal is set only when a bind DN is given,
     * and credentials only together with a principal. Referrals returned by the server are
     * followed.
     */
    private Hashtable<String, String> createLdapEnvironment(String bindDn, String bindPassword, String host) {
        final Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, host);

        if (bindDn != null) {
            env.put(Context.SECURITY_PRINCIPAL, bindDn);

            if (bindPassword != null) {
                env.put(Context.SECURITY_CREDENTIALS, bindPassword);
            }
        }

        env.put(Context.REFERRAL, "follow");

        // The copy drops the password so it does not reach the debug log; the returned table keeps
        // it.
        final Hashtable<String, String> loggedEnv = new Hashtable<String, String>(env);
        loggedEnv.remove(Context.SECURITY_CREDENTIALS);
        _log.debug("ldap env: " + loggedEnv);
        return env;
    }

    private static void assertInitialized(final String property, final String name) {
        if (property == null) {
            throw new IllegalStateException("property '" + name + "' " + "has not been set");
        }
    }

    /**
     * Each definition whose type is "list" is recorded as TYPE_LIST; all others, including those
     * without a type, as TYPE_SINGLE. A null definition would throw at definition.get.
     */
    private void initializeAttributes() {
        if (_attributes == null) {
            _attributes = Collections.<String, Map<String, String>> emptyMap();
        }
        _attributeTypes = new HashMap<String, String>();
        Iterator<Map.Entry<String, Map<String, String>>> e = _attributes.entrySet().iterator();
        while (e.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = e.next();
            String name = entry.getKey();
            Map<String, String> definition = entry.getValue();

            _attributeTypes.put(name, TYPE_LIST.equals(definition.get(CONFIG_TYPE)) ? TYPE_LIST : TYPE_SINGLE);
        }
        // Fixes the names and order that fetchAttributes requests and returns.
        _ldapAttributeNames = getAttributeNames().toArray(new String[_attributes.size()]);

    }

    private boolean isMultiValueAttribute(String attributeName) {
        // Compares references on purpose. initializeAttributes stores only the TYPE_LIST or TYPE_SINGLE
        // constant itself, never the configured string, so == holds exactly for list attributes.
        // Storing the configured value there instead would make every attribute single-valued.
        return TYPE_LIST == _attributeTypes.get(attributeName);
    }

    /**
     * this property is used to set the values of a group object and hence is used in
     * fectchMembers, too
     */
    public void setAttrMemberOf(String memberOf) {
        // The member attribute is used both to find a user's groups and to read a group's members.
        this._attrMemberOf = memberOf;
    }

    protected String getAttrMemberOf() {
        return this._attrMemberOf;
    }

    public void setAttrUserId(String attrUserId) {
        _attrUserId = attrUserId;
    }

    protected String getAttrUserId() {
        return _attrUserId;
    }

    /**
     * Holds one server's connection. As an inner class it reads the directory's bind, search base
     * and reactivation settings. It also registers as a naming listener on the user search base,
     * so a failure reported by the event thread reconnects the server at once.
     */
    private class DefaultActivityState implements ActivityState, UnsolicitedNotificationListener {
        final private String _ip;
        private boolean _active = false;
        /**
         * -1 while the connection has never failed; otherwise the time of the last deactivation.
         */
        private long _deactivationTime = -1;
        private DirContext _context;
        private EventContext _eventContext;

        DefaultActivityState(final String ip) {
            _ip = ip;
            initializeContext();
        }

        public void deactivate() {
            _deactivationTime = System.currentTimeMillis();
            _active = false;
        }

        /**
         * Also needs a context, because a failed first connect can leave _context null.
         */
        public boolean isActive() {
            return _active && (_context != null);
        }

        private boolean isDeactivationTimeOutOver() {
            // With the default 600 seconds, a server deactivated at time T is tried again only
            // after T plus ten minutes.
            return System.currentTimeMillis() > _deactivationTime + (_reactivationSeconds * 1000);
        }

        public DirContext getContext() {
            return _context;
        }

        public DirContext getActiveContext() throws NamingException {
            // A deactivated server is reconnected at most once per timeout. If the reconnect
            // fails, initializeContext sets a new deactivation time, so the next attempt waits
            // another full period.
            if (_active) {
                return _context;
            } else {
                // not active: try to reinitialize
                if (isDeactivationTimeOutOver()) {
                    reinitializeContext();
                    if (isActive()) {
                        return _context;
                    } else {
                        // Could not activate context - timeout has to run out once more.
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        /**
         * The connection counts as active only if the bind, the lookup of the user search base and
         * the listener registration all succeed. Any failure deactivates it and may leave a
         * context that was created but is not used.
         */
        private void initializeContext() {
            String providerUrl = getProviderUrlWithIp(_ip);
            try {
                _context = createInitialDirContext(providerUrl);
                // The looked-up context is kept separately because closeContext has to close it as
                // well.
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
         * Tries to reinitialize the context.
         * @throws javax.naming.NamingException
         */
        private synchronized void reinitializeContext() throws NamingException {
            // Synchronized on this state because both the request thread and the listener's event
            // thread may reconnect the same server.
            _log.info("Trying to reinitiallize Context for ip " + _ip);
            closeContext();
            initializeContext();
        }

        public void closeContext() {
            // Deactivates first so the closed state is not handed out again until the timeout has
            // passed.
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
                    // Clears only an interrupt that closing caused; an interrupt the thread
                    // already had stays set.
                    if (!interrupted) {
                        Thread.interrupted();
                    }
                }
            } catch (NamingException e) {
                _log.warn("Could not close LDAP Context with IP " + _ip, e);
            }
        }

        /**
         * Unsolicited notifications are only logged; they do not change the state.
         */
        public void notificationReceived(UnsolicitedNotificationEvent e) {
            _log.debug("Received notification: " + e);
        }

        public void namingExceptionThrown(NamingExceptionEvent e) {
            _log.debug("Received exception: " + e);
            try {
                // Runs on the listener's event thread; if reconnecting fails, the server stays
                // deactivated until the timeout is over.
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
     * Signals that no server could be used. As a NamingException it passes through the throws
     * clauses unchanged, search rethrows it as is, and the public methods turn its message into a
     * PortalException.
     */
    private static class ReinitDirectoriesException extends NamingException {
        private static final long serialVersionUID = -6677279714004458383L;

        ReinitDirectoriesException() {
            super("No active context found. Next request reinitializes all contexts");
        }
    }

    /**
     * Returned by search after a failure that does not deactivate a server, so callers see a
     * search with no results.
     */
    static class EmptyNamingEnumeration<E> implements NamingEnumeration<E> {
        public void close() {
            // do nothing
        }

        public boolean hasMore() {
            return false;
        }

        public E next() {
            throw new NoSuchElementException("Naming enumeration is empty");
        }

        public boolean hasMoreElements() {
            return false;
        }

        public E nextElement() {
            throw new NoSuchElementException("Naming enumeration is empty");
        }
    }

    /**
     * The state of one server address, as used by the round-robin selection and by deactivation
     * after failures.
     */
    interface ActivityState {
        /** Marks this connection as inactive; it is tried again after the reactivation timeout. */
        void deactivate();

        /** Returns whether this connection is active. */
        boolean isActive();

        /**
         * Returns the context even while inactive; getActivityState relies on this to find the
         * server behind a failed search.
         */
        DirContext getContext();

        /** Returns the context if this connection is active. After the reactivation timeout
         * tries to reinitialize the context; returns null if it stays inactive.
         */
        DirContext getActiveContext() throws NamingException;

        /** Creates an initial LDAP context for the given provider url */
        DirContext createInitialDirContext(String providerUrl) throws NamingException;

        /** Closes the LDAP context - also deactivates the connection */
        void closeContext();

        /**
         * @return the IP address of this server
         */
        String getIp();
    }
}
