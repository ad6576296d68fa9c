package com.belbelio.libs.web.form;

import java.util.Iterator;

import javax.portlet.ActionRequest;

public class SelectField extends AbstractItemField implements ValueField {

  private String _selectedValue;

  public SelectField(String name, boolean mandatory) {
    super("select", name, mandatory);
    _selectedValue = null;
  }

  public String getValue() {
    return _selectedValue;
  }

  /**
   * @param value
   *          the selected value, which is null, the empty string, or a
   *          value defined in the selectable list.
   * @throws IllegalArgumentException
   *           if the value does not map to a selectable item.
   */
  public void setValue(String value) {
    // The empty string, as sent for a blank choice, means no selection.
    if ("".equals(value)) {
      value = null;
    } else if ((value != null) && !getItemValues().contains(value)) {
      throw new IllegalArgumentException("illegal value: " + value);
    }
    _selectedValue = value;
  }

  public boolean isSelected(String value) {
    // The argument must not be null. A null selection never matches.
    return value.equals(_selectedValue);
  }

  @SuppressWarnings("unchecked")
  public Item getSelectedItem() {
    for (Iterator i = getItems().iterator(); i.hasNext();) {
      Item item = (Item) i.next();
      // Returns null when nothing is selected or no item has the selected value.
      if (item.getValue().equals(_selectedValue)) {
        return item;
      }
    }
    return null;
  }

  public boolean isEmpty() {
    return _selectedValue == null;
  }

  @Override
  protected void update(ActionRequest request) {
    setValue(request.getParameter(getName()));
  }

  @Override
  protected String valueToString() {
    return _selectedValue;
  }
}
