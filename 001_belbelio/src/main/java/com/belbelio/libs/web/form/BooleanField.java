/*
 * Single checkbox built on the multi-select field: it holds exactly one item and counts as
 * selected when that item is among the selected items.
 */
package com.belbelio.libs.web.form;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BooleanField extends MultiSelectField {

    // _________________________________________________________________________
    public BooleanField(String name, boolean mandatory) {
        super(name, mandatory);
    }

    // _________________________________________________________________________
    public void setItem(Item item) {
        setItems(Collections.singletonList(item));
    }
    
    // _________________________________________________________________________
    public void setItems(List<Item> items) {
    	// Rejects null and any size other than one, so get(0) in getSelectedValues finds the one
    	// item once items are set.
    	if (items == null || items.size() != 1) {
    		throw new IllegalArgumentException("must be exactly 1 item");
    	}
    	super.setItems(items);
    }
    
    // _________________________________________________________________________
    public boolean isSelected() {
        return !getSelectedItems().isEmpty();
    }

    // _________________________________________________________________________
    public void setSelected(boolean selected) {
        // Selecting passes the single item's value as the selection; deselecting passes an empty
        // set. Requires setItem beforehand, since getItems is null until then.
        setSelectedValues(getSelectedValues(selected));
    }

    // _________________________________________________________________________
    private Set<String> getSelectedValues(boolean selected) {
        if (selected) {
            return Collections.singleton(getItems().get(0).getValue());
        } else {
            return Collections.<String>emptySet();
        }
    }

}
