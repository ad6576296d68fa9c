/*
 * Checks a value field by requiring its whole value to match a regular expression, and throws a
 * form exception with the configured key otherwise.
 */
package com.belbelio.libs.web.form;

public class RegexValidator extends AbstractValueValidator {

  private final String _regex;

  private final String _errorKey;

  public static boolean matchesAll(String text, String regex) {
    // The pattern is anchored at both ends, and a null text never matches.
    return text == null ? false : text.matches("^" + regex + "$");
  }

  public RegexValidator(String regex, String errorKey) {
    _regex = regex;
    _errorKey = errorKey;
  }

  protected final void validate(ValueField field) throws FormException {
    if (!isValid(field.getValue())) {
      throw new FormException(_errorKey);
    }
  }

  private boolean isValid(String text) {
    return matchesAll(text, _regex);
  }
}
