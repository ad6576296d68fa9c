/*
 * Adds a list of selectable items to a field; setItems must be called before getItemValues, which
 * collects the distinct values of those items.
 */
package com.belbelio.libs.web.form;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract public class AbstractItemField extends AbstractField
        implements ItemField {
    
    // ------------------------------------------------------------------------
    private List<Item> _items;
    

    // ------------------------------------------------------------------------
    public AbstractItemField(String type, String name, boolean mandatory) {
        super(type, name, mandatory);
    }


    // ------------------------------------------------------------------------
    public List<Item> getItems() {
        return _items;
    }

    // ------------------------------------------------------------------------
    public void setItems(List<Item> items) {
        _log.debug("items: " + items);
        // Null entries are rejected up front because getItemValues calls getValue on each item.
        if (items.contains(null)) {
            throw new IllegalArgumentException("null is no valid item");
        }
        // The stored list is a read-only view of the caller's list, so changes the caller later
        // makes to that list still show through.
        _items = Collections.unmodifiableList(items);
    }


    // ------------------------------------------------------------------------
    public Set<String> getItemValues() {
        assertItemsDefined();
        // A set, so items sharing a value contribute it once.
        Set<String> result = new HashSet<String>();
        for (Iterator<Item> i = _items.iterator(); i.hasNext(); ) {
            result.add(i.next().getValue());
        }
        return Collections.unmodifiableSet(result);
    }


    // ------------------------------------------------------------------------
    private void assertItemsDefined() {
        if (_items == null) {
            // getItems returns null in this state, while this method throws.
            throw new IllegalStateException("no items defined");
        }
    }

}
