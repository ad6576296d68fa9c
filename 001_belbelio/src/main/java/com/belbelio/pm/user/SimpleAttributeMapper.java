/*
 * Resolves external attribute names to user attribute keys through a Properties table, and returns
 * the user's value as a string. setMapping must be called before use, since both methods read
 * _mapping directly.
 */
package com.belbelio.pm.user;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class SimpleAttributeMapper implements AttributeMapper {

   private Properties _mapping;

   public void setMapping(Properties mapping) {
      _mapping = mapping;
   }

   /**
    * Returns null if the name is unmapped, if the value is null, or if the lookup throws
    * IllegalArgumentException. getUserAttribute is the overridable lookup step.
    */
   @Override
   public String getAttribute(User user, String name) {
      String key = _mapping.getProperty(name);
      if (null == key) return null;
      try {
         Object value = getUserAttribute(user, key);
         return null == value ? null: value.toString();
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   protected Object getUserAttribute(User user, String key) throws IllegalArgumentException {
      return user.getAttribute(key);
   }

   @Override
   public Set<String> getAttributeNames() {
      Set<String> result = new HashSet<String>();
      for (Iterator<?> i = _mapping.keySet().iterator(); i.hasNext();) {
         result.add(String.valueOf(i.next()));
      }
      return result;
   }
}
