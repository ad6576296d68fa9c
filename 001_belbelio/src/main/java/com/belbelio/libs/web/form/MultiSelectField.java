/*
 * Holds the set of item values chosen in a multi-select, filled from all request values sent under
 * the field's name. Every set stored must lie within the field's item values, and it is kept
 * behind a read-only view.
 */
package com.belbelio.libs.web.form;

import com.belbelio.libs.util.Util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.portlet.ActionRequest;

/**
 * Field that lets the user select multiple values.
 */
public class MultiSelectField extends AbstractItemField {

  private Set<String> _selectedValues;

  public MultiSelectField(String name, boolean mandatory) {
    super("multiselect", name, mandatory);
    // Starts with an empty, immutable selection, so isEmpty and isSelected work before any update.
    _selectedValues = Collections.emptySet();
  }

  @SuppressWarnings("unchecked")
  public Set<String> getSelectedValues() {
    return _selectedValues;
  }

  /**
   * @param values
   *          the selected values.
   * @throws IllegalArgumentException
   *           if the values is null or not map to a selectable item.
   */
  public void setSelectedValues(Set<String> values) {
    // A null set, or any value outside the item values, is rejected; an empty set passes and
    // clears the selection.
    if (values != null && getItemValues().containsAll(values)) {
      _selectedValues = Collections.unmodifiableSet(values);
    } else {
      throw new IllegalArgumentException("illegal values: " + values);
    }
  }

  public boolean isSelected(String value) {
    return _selectedValues.contains(value);
  }

  @SuppressWarnings("unchecked")
  public Set<Item> getSelectedItems() {
    // A LinkedHashSet keeps the selected items in the order of the item list, not the order in
    // which the values were chosen.
    Set<Item> result = new LinkedHashSet<Item>();
    for (Iterator i = getItems().iterator(); i.hasNext();) {
      Item item = (Item) i.next();
      if (isSelected(item.getValue())) {
        result.add(item);
      }
    }
    return result;
  }

  public boolean isEmpty() {
    return _selectedValues.isEmpty();
  }

  @Override
  protected void update(ActionRequest request) {
    // Takes every value submitted under the field's name; any value that matches no item makes
    // setSelectedValues throw.
    setSelectedValues(Util.asSet(request.getParameterValues(getName())));
  }

  @Override
  protected String valueToString() {
    return _selectedValues.toString();
  }
}
