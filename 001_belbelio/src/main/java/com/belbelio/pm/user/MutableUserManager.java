/*
 * Adds user creation, update and deletion on top of DefaultUserManager, writing through a
 * directory that must be a MutableUserDirectory. Each write runs in a Spring transaction.
 * Attribute maps are always built from the directory's attribute names, so every known attribute
 * is sent, with null for any that has no value.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class MutableUserManager extends DefaultUserManager {

   private static final int PASSWORD_LENGTH = 6;

   private Map<String, Object> _defaultAttributes;

   /**
    * Builds a 6-character password. Each character is drawn independently from 26 lowercase
    * letters and 10 digits using SecureRandom.
    */
   public static String generatePassword() {
      Random random = new SecureRandom();
      StringBuffer password = new StringBuffer();
      while (password.length() < PASSWORD_LENGTH)
         password.append("abcdefghijklmnopqrstuvwxyz0123456789"
            .charAt(random.nextInt("abcdefghijklmnopqrstuvwxyz0123456789".length())));
      return password.toString();
   }

   /**
    * Rejecting other directories here keeps the cast in getMutableUserDirectory valid for any
    * directory set through this method.
    */
   @Override
   public void setUserDirectory(UserDirectory directory) {
      if (! (directory instanceof MutableUserDirectory)) {
         throw new IllegalArgumentException("user directory must be mutable");
      }
      super.setUserDirectory(directory);
   }

   @Transactional
   public MutableUser createUser(String login, Map<String, Object> knownAttributes)
         throws PortalException {
      if (login == null) { throw new IllegalArgumentException("login must not be null"); }
      if ("".equals(login)) { throw new IllegalArgumentException("login must not be empty"); }
      if (login.matches(".*\\s.*")) {
         throw new IllegalArgumentException("login must not contain any whitespace");
      }
      // The defaults supply every directory attribute, and the caller's values then override them.
      // Caller keys that the directory does not list are still passed on. The new user is then
      // re-read from the directory, so the returned object holds the stored attributes and groups.
      Map<String, Object> attributes = getDefaultAttributes(login);
      if (null != knownAttributes) { attributes.putAll(knownAttributes); }
      getMutableUserDirectory().createUser(login, attributes);
      return new DefaultUser(
         login, getUserDirectory().fetchAttributes(login), getUserDirectory().fetchGroups(login));
   }

   @Transactional
   public void updateUser(MutableUser user) throws PortalException {
      // Every known attribute is sent, including null values, so the directory's rule of leaving
      // absent attributes unchanged does not apply. The user's permissions are then written as its
      // group memberships.
      Map<String, Object> attributes = createAttributeMap(Collections.<String, Object> emptyMap());
      for (Iterator<String> i = attributes.keySet().iterator(); i.hasNext();) {
         String name = i.next();
         attributes.put(name, user.getAttribute(name));
      }
      MutableUserDirectory directory = getMutableUserDirectory();
      directory.updateAttributes(user.getLogin(), attributes);
      directory.updateGroups(user.getLogin(), user.getPermissions());
   }

   @Transactional
   public void deleteUser(MutableUser user) throws PortalException {
      getMutableUserDirectory().deleteUser(user.getLogin());
   }

   /**
    * These overrides narrow the return type by casting; a ClassCastException results if the
    * inherited lookup yields a user that is not a MutableUser.
    */
   @Override
   @Transactional(readOnly = true)
   public MutableUser fetchUser(String login, String password)
         throws AuthenticationException, PortalException {
      return (MutableUser) super.fetchUser(login, password);
   }

   @Override
   @Transactional(readOnly = true)
   public MutableUser fetchUser(String login) throws AuthenticationException, PortalException {
      return (MutableUser) super.fetchUser(login);
   }

   @Override
   @Transactional(readOnly = true)
   public Set<MutableUser> fetchUsers(Map<String, ?> attributes) throws PortalException {
      return (Set<MutableUser>) super.fetchUsers(attributes);
   }

   protected Map<String, Object> getDefaultAttributes(String login) {
      return createAttributeMap(null == _defaultAttributes ?
         Collections.<String, Object> emptyMap() : _defaultAttributes);
   }

   public void setDefaultAttributes(Map<String, Object> defaultAttributes) {
      _defaultAttributes = defaultAttributes;
   }

   /**
    * Returns a new map keyed by exactly the directory's attribute names. Default entries under
    * other names are dropped, and names without a default map to null.
    */
   private Map<String, Object> createAttributeMap(Map<String, Object> defaultAttributes) {
      Map<String, Object> attributes = new HashMap<String, Object>();
      Set<String> attributeNames = getUserDirectory().getAttributeNames();
      for (Iterator<String> i = attributeNames.iterator(); i.hasNext();) {
         String attributeName = i.next();
         attributes.put(attributeName, defaultAttributes.get(attributeName));
      }
      return attributes;
   }

   public MutableUserDirectory getMutableUserDirectory() {
      return (MutableUserDirectory)getUserDirectory();
   }
}
