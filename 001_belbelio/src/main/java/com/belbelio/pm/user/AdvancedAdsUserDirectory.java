package com.belbelio.pm.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * An implementation of UserManager for users stored in a Windows AD. It expects this attributes set in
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
 * The difference between this class and {@link AdsUserDirectory} is that this class fetches the names of
 * the groups listed in the user's <code>memberOf</code> attribute with a single query instead of walking
 * the group hierarchy.
 *
 */
public class AdvancedAdsUserDirectory extends LdapUserDirectory {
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

  /**
   * Resolves only the groups listed directly in the user's memberOf, without following parent
   * groups.
   */
  protected Set fetchGroupNames(String login) throws NameNotFoundException, NamingException {
    SearchResult result = findUniqueLdapEntry(getUserSearchBase(), getUserFilter(), login,
      new String[] {_attrMemberOf}, true);
    Collection groupDns = getValues(result.getAttributes().get(_attrMemberOf));

    // One search under the group base finds every listed group at once.
    NamingEnumeration e = findLdapEntries(getGroupSearchBase(), buildGroupQuery(groupDns), null,
      new String[] {getAttrGroupId()}, true);

    Set fetchedNames = new HashSet();
    while (e.hasMore()) {
      SearchResult groupResult = (SearchResult) e.next();
      Attribute attribute = groupResult.getAttributes().get(getAttrGroupId());
      // All values of the group id attribute are added, not just the first.
      fetchedNames.addAll(getValues(attribute));
    }
    _log.debug("fetchGroups: login=" + login + ", "
               + "fetchedNames=" + fetchedNames);
    return fetchedNames;
  }

  /**
   * Builds "(&<group filter>(|(distinguishedName=dn1)(distinguishedName=dn2)...))". With no DNs
   * the OR clause is empty, "(|)".
   */
  private String buildGroupQuery(Collection groupDns) {
    StringBuffer groupQuery = new StringBuffer();
    groupQuery.append("(&").append(getAnyFilter(getGroupFilter())).append("(|");
    for (Iterator i = groupDns.iterator(); i.hasNext();) {
      String dn = (String) i.next();
      groupQuery.append("(distinguishedName=");
      // DNs can contain parentheses, which would otherwise break the filter syntax.
      groupQuery.append(escapeFilterValue(dn));
      groupQuery.append(')');
    }
    groupQuery.append("))");
    return groupQuery.toString();
  }

  /**
   * Escapes the characters that have a special meaning in LDAP search filters.
   */
  private static String escapeFilterValue(String value) {
    // Null passes through unchanged.
    if (value == null)
      return value;
    // Each special character becomes a backslash and two hex digits, e.g. "a(b)" becomes
    // "a\28b\29".
    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
      case '\\':
        escaped.append("\\5c");
        break;
      case '*':
        escaped.append("\\2a");
        break;
      case '(':
        escaped.append("\\28");
        break;
      case ')':
        escaped.append("\\29");
        break;
      case '\0':
        escaped.append("\\00");
        break;
      default:
        escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
