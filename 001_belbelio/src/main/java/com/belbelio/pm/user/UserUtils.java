/*
 * Rejects null, empty or whitespace-containing logins with IllegalArgumentException, checking in
 * that order.
 */
package com.belbelio.pm.user;

public class UserUtils {

  public static void assertValidLogin(String login) throws IllegalArgumentException {
    if (login == null) {
      throw new IllegalArgumentException("login must not be null");
    }
    if ("".equals(login)) {
      throw new IllegalArgumentException("login must not be empty");
    }
    // Any whitespace anywhere fails, e.g. "a b" or a trailing tab.
    if (login.matches(".*\\s.*")) {
      throw new IllegalArgumentException("login must not contain any whitespace");
    }
  }
}
