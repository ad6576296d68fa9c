/*
 * Wraps a resource bundle so that lookups return null, or a caller's default value, instead of
 * throwing when a key is missing.
 */
package com.belbelio.pm.doc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Accesses resource bundles.
 */
public class TextTool {

   public static final String VELOCITY_KEY = "text";
   private static Logger _log = Logger.getLogger(TextTool.class);


   private ResourceBundle _bundle;

   /**
    * Constructor.
    */
   public TextTool(ResourceBundle bundle) {
      _bundle = bundle;
   }

   public String get(String key, String defaultValue) {
      String result = get(key);

      return (result == null) ? defaultValue : result;
   }

   public String get(String key) {
      try {
         // A null key returns null without touching the bundle; a missing key is logged at error
         // level and also yields null.
         return (key == null) ? null : _bundle.getString(key);
      }
      catch (MissingResourceException e) {
         _log.error(e);

         return null;
      }
   }
}
