/*
 * Resolves a login's group names by reading the user's memberOf DNs and then following each
 * group's own memberOf upward, so nested memberships are included. One visited-DN set and one name
 * set are shared through the whole recursion, and the visited set stops cycles and repeated
 * lookups.
 */
package com.belbelio.pm.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class AdsUserDirectory
        extends LdapUserDirectory {

    /**
     * Users and groups are both identified by sAMAccountName, and memberships come from memberOf;
     * the getters used in every lookup below return these values.
     */
    public AdsUserDirectory() {
        setAttrUserId("sAMAccountName");
        setAttrGroupId("sAMAccountName");
        setAttrMemberOf("memberOf");
    }

    @Override
    protected Set<String> fetchGroupNames(String login)
            throws NamingException {
        // Returns also groups that are membersOf by groups (transitive closure)!

        SearchResult result = findUniqueLdapEntry(
            getUserSearchBase(), getUserFilter(true), login, new String[] { getAttrMemberOf() }, true
        );
        // These are the user's direct group DNs, the starting points of the walk.
        Collection<String> groupDns = getValues(result.getAttributes().get(getAttrMemberOf()));
        Set<String> fetchedNames = fetchGroups(groupDns);
        if (_log.isDebugEnabled()) {
            _log.debug("fetchGroups: login=" + login + ", fetchedNames=" + fetchedNames);
        }
        return fetchedNames;
    }

    private Set<String> fetchGroups(Collection<String> groupDns)
            throws NamingException {
        Set<String> fetchedNames = new HashSet<String>();
        // Shared across all starting DNs, so a parent group reached from two direct groups is
        // looked up once: a user in A and B, both inside C, costs one lookup of C.
        Set<String> fetchedDns = new HashSet<String>();
        for (Iterator<String> i = groupDns.iterator(); i.hasNext();) {
            String groupDn = i.next();
            fetchGroups(groupDn, fetchedDns, fetchedNames);
        }
        return fetchedNames;
    }

    // Recursively collects the group's name and those of its parent groups;
    // DNs already visited are skipped.
    private void fetchGroups(String groupDn, Set<String> fetchedGroupDns, Set<String> fetchedGroupNames)
            throws NamingException {
        if (_log.isDebugEnabled()) {
            _log.debug("fetchGroups: groupDn='" + groupDn + "', " + "fetchedGroupDns=" + fetchedGroupDns +
                    ", fetchedGroupNames=" + fetchedGroupNames);
        }
        if (fetchedGroupDns.contains(groupDn)) {
            return;
        }
        String[] attrs = new String[] { getAttrMemberOf(), getAttrGroupId() };
        // Marked before the lookup, so a cycle A→B→A stops at the second A and a DN that fails is
        // not retried.
        fetchedGroupDns.add(groupDn);
        try {
            SearchResult result = findUniqueLdapEntry(groupDn, getGroupFilter(false), null, attrs, false);
            Attributes attributes = result.getAttributes();
            // Takes the single value of the group id attribute as the name.
            fetchedGroupNames.add((String)attributes.get(getAttrGroupId()).get());
            Collection<String> gdns = getValues(attributes.get(getAttrMemberOf()));
            for (Iterator<String> i = gdns.iterator(); i.hasNext();) {
                String gdn = i.next();
                fetchGroups(gdn, fetchedGroupDns, fetchedGroupNames);
            }
        } catch (NameNotFoundException e) {
            // A missing group only loses its own branch; the other DNs in the loop are still
            // walked.
            _log.warn("MemberOf DN not found: " + groupDn);
        }
    }

}
