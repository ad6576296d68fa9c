/*
 * Resolves a login's direct group names with one directory search. The user's memberOf DNs are
 * combined into a single OR filter over distinguishedName, and the group id values of every
 * matching entry are gathered into a set. Nested groups are not followed.
 */
package com.belbelio.pm.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

public class AdvancedAdsUserDirectory
        extends LdapUserDirectory {

public AdvancedAdsUserDirectory() {
    setAttrUserId  ("sAMAccountName");
    setAttrGroupId ("sAMAccountName");
    setAttrMemberOf(    "memberOf"  );
    // Restricts matches to group objects; this filter is ANDed into the query built in
    // fetchGroups.
    setGroupFilter(   "(objectclass=group)");
}

@Override
protected Set<String> fetchGroupNames(String login) throws NameNotFoundException, NamingException {
    SearchResult result = findUniqueLdapEntry(
        getUserSearchBase(), getUserFilter(true), login, new String[] { getAttrMemberOf() }, true
    );
    Collection<String> groupDns = getValues(result.getAttributes().get(getAttrMemberOf()));
    NamingEnumeration<SearchResult> e = fetchGroups(groupDns);
    Set<String> fetchedNames = new HashSet<String>();
    while (e.hasMore()) {
        SearchResult groupResult = e.next();
        Attribute attribute = groupResult.getAttributes().get(getAttrGroupId());
        // All values of the id attribute are added, and repeated names collapse in the set.
        fetchedNames.addAll(getValues(attribute));
    }
    _log.debug("fetchGroups: login=" + login + ", fetchedNames=" + fetchedNames);
    return fetchedNames;
}

protected NamingEnumeration<SearchResult> fetchGroups(Collection<String> groupDns) throws NamingException {
    // Looks up all given group DNs with a single OR filter; the DNs are passed as filter arguments.
    NamingEnumeration<SearchResult> result = null;
    // With no DNs no search is made, and the caller gets an empty enumeration.
    if (!groupDns.isEmpty()) {
        try {
            StringBuffer groupQuery = new StringBuffer();
            groupQuery.append("(&" + getGroupFilter(false));
            groupQuery.append("(|");
            List<String> substitutes = new ArrayList<String>();
            int m = 0;
            for (String dn : groupDns) {
                // For two DNs the query reads
                // "(&<groupFilter>(|(distinguishedName={0})(distinguishedName={1})))", and the
                // substitutes list holds the DNs in the same index order.
                groupQuery.append("(distinguishedName={" + m + "})");
                substitutes.add(dn);
                m++;
            }
            groupQuery.append(")");
            groupQuery.append(")");

            result = findLdapEntriesWithFilter(
                getGroupSearchBase(), groupQuery.toString(), substitutes.toArray(new String[] {}),
                new String[] { getAttrGroupId() }, true
            );
        } catch (javax.naming.NameNotFoundException e) {
            // The result stays null here and is replaced below, so the caller sees no groups
            // instead of an exception.
            _log.warn("MemberOf DNs not found: " + groupDns);
        }
    }
    if (result == null) {
        // Never returning null lets the caller's while loop run without a null check.
        result = new EmptyNamingEnumeration<SearchResult>();
    }
    return result;
}

}
