package com.belbelio.libs.web.form;

/**
 * Accepts addresses of the form local@domain: the local part made of dot-separated words of
 * letters, digits and the characters RFC 2822 allows there, the domain made of at least two
 * dot-separated labels ending in a top level domain of letters.
 */
class EmailAddressValidator extends AbstractValueValidator {

  public static final String ERROR_INVALID_EMAIL_ADDRESS = "errorInvalidEmailAddress";

  private static final String WORD = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+";

  private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?";

  private static final String EMAIL_ADDRESS =
      WORD + "(\\." + WORD + ")*@(" + LABEL + "\\.)+[A-Za-z]{2,}";

  protected void validate(ValueField field) throws FormException {
    if (!RegexValidator.matchesAll(field.getValue(), EMAIL_ADDRESS)) {
      throw new FormException(ERROR_INVALID_EMAIL_ADDRESS);
    }
  }
}
