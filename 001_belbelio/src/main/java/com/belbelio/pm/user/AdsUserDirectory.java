package com.belbelio.pm.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * An implementation of UserManager for users stored in a Windows AD. It expectes this attributes set in
 * the AD:
 *
 * <ul>
 *
 * <li><code>employeeNumber</code>: The ID of the user - will be used as the login, needed to fetch groups
 * in <code>fetchUserGroups</code>
 *
 * <li><code>cn</code>: The display name of the user
 *
 * <li><code>sn</code>: The lastname of the user
 *
 * <li><code>givenname</code>: The firstname of the user
 *
 * <li><code>mail</code> (optional): The e-mail address of the user
 *
 * <li><code>objectClass</code>: Must be 'group' for group objects
 *
 * <li><code>memberOf</code>: Contains the group a user is a member of (also for groups)
 *
 * </ul>
 *
 */
public class AdsUserDirectory extends LdapUserDirectory {
  private static Logger _log = Logger.getLogger(LdapUserDirectory.class);

  private String _attrMemberOf;

  public void setAttrMemberOf(String memberOf) {
    _attrMemberOf = memberOf;
  }

  /**
   * The value is discarded; the login is looked up through the user filter.
   */
  public void setAttrUserId(String userId) {
    // ignore
  }

  @SuppressWarnings("unchecked")
  protected Set fetchGroupNames(String login) throws NameNotFoundException, NamingException {
    // The user entry is looked up by login, and only the memberOf attribute is requested.
    SearchResult result = findUniqueLdapEntry(getUserSearchBase(), getUserFilter(), login,
      new String[] {_attrMemberOf}, true);
    Collection<String> groupDns = getValues(result.getAttributes().get(_attrMemberOf));

    // Resolves direct groups and every group above them, so a user in group A, with A a member of
    // B, gets both names.
    Set fetchedNames = fetchGroups(groupDns);
    if (_log.isDebugEnabled()) {
      _log.debug("fetchGroups: login=" + login + ", "
                 + "fetchedNames=" + fetchedNames);
    }
    return fetchedNames;
  }

  /**
   * Fetches all group names for the user. To this end, it walks recursively up the hierarchy.
   */
  private Set fetchGroups(Collection<String> groupDns) throws NamingException {
    // Shared across all start DNs, so a group reached from two direct groups is looked up only
    // once.
    Set<String> fetchedNames = new HashSet<String>();
    Set<String> fetchedDns = new HashSet<String>();
    for (String groupDn : groupDns) {
      fetchGroups(groupDn, fetchedDns, fetchedNames);
    }
    return fetchedNames;
  }

  @SuppressWarnings("unchecked")
  private void fetchGroups(String groupDn, Set fetchedGroupDns, Set fetchedGroupNames)
          throws NamingException {
    if (_log.isDebugEnabled()) {
      _log.debug("fetchGroups: groupDn='" + groupDn + "', fetchedGroupDns=" + fetchedGroupDns
                 + ", fetchedGroupNames=" + fetchedGroupNames);
    }

    // There may be cycles in the hierarchy. Avoid infinite recursion.
    if (fetchedGroupDns.contains(groupDn))
      return;

    // Fetches the group's own parents together with its name attribute.
    String[] attrs = new String[] {_attrMemberOf, getAttrGroupId()};
    SearchResult result = findUniqueLdapEntry(groupDn, getGroupFilter(), null, attrs, false);
    Attributes attributes = result.getAttributes();

    // Marked only after a successful lookup; the mark must come before the recursion below, or a
    // cycle would recurse without end.
    fetchedGroupDns.add(groupDn);
    // Only the first value of the group id attribute is taken.
    fetchedGroupNames.add(attributes.get(getAttrGroupId()).get());

    // Parents of this group; each is visited depth-first.
    Collection<String> newGroupDns = getValues(attributes.get(_attrMemberOf));
    for (String dn : newGroupDns) {
      fetchGroups(dn, fetchedGroupDns, fetchedGroupNames);
    }
  }

}
