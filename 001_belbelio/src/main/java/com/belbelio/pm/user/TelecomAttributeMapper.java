/*
 * Wraps another AttributeMapper and exposes each attribute whose name contains ".telecom." as four
 * sub-attributes split by TelecomSplitter. Other names pass straight through to the wrapped
 * mapper.
 */
package com.belbelio.pm.user;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TelecomAttributeMapper implements AttributeMapper {

   private static final String TELECOM_SUBKEY = ".telecom.";

   private final AttributeMapper _delegate;

   public TelecomAttributeMapper(AttributeMapper delegate) {
      _delegate = delegate;
   }

   @Override
   public String getAttribute(User user, String name) {
      if (-1 == name.indexOf(TELECOM_SUBKEY)) {
         return _delegate.getAttribute(user, name);
      }
      // The last dot separates the base name from the part key. For example, "a.telecom.phone.ext"
      // reads "a.telecom.phone" from the wrapped mapper and returns its "ext" part. An unknown
      // part key yields null.
      int startOfSubKey = name.lastIndexOf('.');
      String telecom = _delegate.getAttribute(user, name.substring(0, startOfSubKey));
      return null == telecom ? null : new TelecomSplitter(telecom).get(name.substring(startOfSubKey + 1));
   }

   @Override
   public Set<String> getAttributeNames() {
      // The wrapped mapper's names are copied first, so removing entries here leaves that mapper's
      // set untouched. Each telecom name is replaced by its four suffixed forms.
      Set<String> names = new HashSet<String>(_delegate.getAttributeNames());
      Set<String> telecomNames = new HashSet<String>();
      for (Iterator<String> i = names.iterator(); i.hasNext();) {
         String name = i.next();
         if (-1 != name.indexOf(TELECOM_SUBKEY)) {
            telecomNames.add(name + "." + TelecomSplitter.KEY_INTERNATIONAL_CODE);
            telecomNames.add(name + "." + TelecomSplitter.KEY_AREA_CODE);
            telecomNames.add(name + "." + TelecomSplitter.KEY_NUMBER);
            telecomNames.add(name + "." + TelecomSplitter.KEY_EXTENSION);
            i.remove();
         }
      }
      names.addAll(telecomNames);
      return names;
   }
}
