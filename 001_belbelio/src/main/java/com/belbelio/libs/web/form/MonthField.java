/*
 * A date field without a day: it sets the "noday" flag, counts as empty only when both month and
 * year are empty, and yields "month.year".
 */
package com.belbelio.libs.web.form;

import com.belbelio.libs.util.Util;

/**
 * @see {@link DateField}
 */
public class MonthField extends DateField {

  public MonthField(String name, boolean isMandatory) {
    super(name, isMandatory);
    addFlag("noday");
  }

  @Override
  public boolean isEmpty() {
    return Util.isEmpty(getMonth()) && Util.isEmpty(getYear());
  }

  @Override
  public String getDate() {
    return hasError() ? null : (getMonth() + "." + getYear());
  }
}
