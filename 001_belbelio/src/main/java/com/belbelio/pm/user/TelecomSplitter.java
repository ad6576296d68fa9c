/*
 * Splits a phone number string into international code, area code, number and extension, all read
 * from a single regex match. The text is trimmed first, and spaces and hyphens are removed from
 * every returned part.
 */
package com.belbelio.pm.user;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelecomSplitter {

   public static final String KEY_INTERNATIONAL_CODE = "intcode";
   public static final String KEY_AREA_CODE = "loccode";
   public static final String KEY_NUMBER = "number";
   public static final String KEY_EXTENSION = "ext";

   private static final List<String> KEYS = Arrays.asList(
            KEY_INTERNATIONAL_CODE, KEY_AREA_CODE, KEY_NUMBER, KEY_EXTENSION);
   /**
    * Group 1 holds the digits after "00" or "+", group 2 holds an optional area code, and group 3
    * holds the number. For example, "0041 44 1234567-89" gives 41, 44 and "1234567-89".
    */
   private static final Pattern TELECOM_PATTERN = Pattern
         .compile("^(?:(?:(?:00)|(?:\\+))([0-9]+))?(?:[^1-9]{1,2}([0-9]+)[^0-9])?([1-9][0-9 -]*[0-9])$");
   private final String _telecom;
   private final Matcher _matcher;

   public TelecomSplitter(String telecom) {
      _telecom = telecom.trim();
      _matcher = TELECOM_PATTERN.matcher(_telecom);
   }

   /**
    * The extension has no group of its own: it is the text after the last hyphen in the number,
    * and the number is the text before it. In the example above, ext is 89 and number is 1234567.
    * Unmatched text returns the whole trimmed string as the number and null for every other key.
    */
   public String get(String key) {
      int i = KEYS.indexOf(key);
      if (-1 == i) {
         return null;
      }
      if (_matcher.matches()) {
         if (i == 3) {
            i = 2;
         }
         String group = _matcher.group(i + 1);
         if (null != group && i == 2) {
            i = group.lastIndexOf('-');
            if (KEY_EXTENSION.equals(key)) {
               group = (-1 == i) ? null : group.substring(i + 1);
            } else {
               group = (-1 == i) ? group : group.substring(0, i);
            }
         }
         return (null == group) ? null : group.replaceAll("[ -]+", "");
      }
      return KEY_NUMBER.equals(key) ? _telecom : null;
   }

   @Override
   public String toString() {
      return _telecom;
   }
}
