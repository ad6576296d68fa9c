/*
 * Works out the text shown for each selectable item and sorts items by that text. An item with no
 * display text of its own is looked up in the text tool by its value. Sorting compares these
 * resolved texts with a collator for the given locale.
 */
package com.belbelio.libs.web.form;

import com.belbelio.libs.pm.TextTool;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ItemTool {

  public static final String VELOCITY_KEY = "items";

  private final TextTool _text;

  private final Comparator<Item> _comparator;

  public ItemTool(TextTool text, Locale locale) {
    _text = text;
    _comparator = new ItemComparator(locale);
  }

  public String getDisplayText(Item item) {
    String text = item.getDisplayText();
    if (text == null) {
      text = _text.get(item.getValue());
    }
    return text;
  }

  public List<Item> sort(List<Item> items) {
    // Sorts a copy, so the caller's list keeps its order.
    List<Item> sortedItems = new ArrayList<Item>(items);
    Collections.sort(sortedItems, _comparator);
    return sortedItems;
  }

  private class ItemComparator implements Comparator<Item> {

    private final Collator _collator;

    private ItemComparator(Locale locale) {
      _collator = Collator.getInstance(locale);
    }

    // compares the display texts of the items
    public int compare(Item o1, Item o2) {
      return _collator.compare(getDisplayText(o1), getDisplayText(o2));
    }
  }
}
