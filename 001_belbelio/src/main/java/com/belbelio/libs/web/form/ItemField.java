package com.belbelio.libs.web.form;

import java.util.List;

/**
 * A field with a list of available selections. The list is represented by a
 * collection of items.
 */
public interface ItemField extends Field {

  /**
   * @return a list of selectable values
   */
  List<Item> getItems();

  /**
   * @param items
   *          the selectable values
   */
  void setItems(List<Item> items);

  /**
   * @param itemValue
   *          value that represents the selectable item
   * @return true if the item has been selected or false otherwise.
   */
  boolean isSelected(String itemValue);
}
