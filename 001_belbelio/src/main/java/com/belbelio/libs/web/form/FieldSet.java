/*
 * Repeatable group of form components whose copies the user can add or remove with buttons. The
 * components passed in serve only as templates; each Instance holds clones renamed with a running
 * index, so a field "street" becomes "street.1", "street.2" and so on. init first lets every
 * cloned component read the request, then checks the plus and minus buttons and changes the
 * instance list, keeping its size within min and max. Nested FieldSets are cloned recursively, so
 * their names and buttons carry the outer index too.
 */
package com.belbelio.libs.web.form;

import com.belbelio.pm.portlet.PmActionRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;

/**
 * A group of fields that is repeatable. The user can add or remove fields and enter
 * multiple values.
 */
public class FieldSet implements FormComponent, FormContainer {
    // ------------------------------------------------------------------------
    public static final String ACTION_INSERT = "plus";
    /**
     * Button names are built as name.position.action, e.g. "addr.2.minus"; see getButtonName.
     */
    public static final String ACTION_REMOVE = "minus";

    // ------------------------------------------------------------------------
    private final String _name;
    private final List<? extends FormComponent> _fields;
    private final List<Instance> _instances;
    private int _min = 1;
    private int _max = Integer.MAX_VALUE;
    /**
     * Incremented for every instance created and never decreased, so a removed instance's number
     * is not reused and names stay distinct within this set.
     */
    private int _nextIndex = 1;

    // ------------------------------------------------------------------------
    public FieldSet(String name, List<? extends FormComponent> fields, int min, int max, int initialCount) {
        _name = name;
        // Copied so later changes to the caller's list do not alter the templates.
        _fields = new ArrayList<FormComponent>(fields);
        _min = min;
        _max = max;
        _instances = new ArrayList<Instance>();
        // Throws IllegalStateException when initialCount is outside min..max.
        setSize(initialCount);
    }

    // ------------------------------------------------------------------------
    public String getName() {
        return _name;
    }

    // ------------------------------------------------------------------------
    public int getMin() {
        return _min;
    }

    // ------------------------------------------------------------------------
    public int getMax() {
        return _max;
    }

    // ------------------------------------------------------------------------
    public int getSize() {
        return _instances.size();
    }

    // ------------------------------------------------------------------------
    public void init(ActionRequest request) {
        for (FormComponent field : getComponents()) {
            field.init(request);
        }
        // Components read the request before the buttons change the list, so an instance inserted
        // now starts as fresh clones of the templates and a removed one has already been
        // initialised.
        modifyInstances(request);
    }

    // ------------------------------------------------------------------------
    public boolean hasError() {
        for (FormComponent field : getComponents()) {
            if (field.hasError()) {
                return true;
            }
        }
        return false;
    }

    //_________________________________________________________________________
    public List<FormComponent> getFields() {
        // Unlike getComponents, nested containers are flattened into their leaf fields.
        List<FormComponent> result = new ArrayList<FormComponent>();
        for (Instance i : _instances) {
            result.addAll(i.getFields());
        }
        return result;
    }

    // ------------------------------------------------------------------------
    public List<FormComponent> getComponents() {
        List<FormComponent> result = new ArrayList<FormComponent>();
        for (Instance i : _instances) {
            result.addAll(i.getComponents());
        }
        return result;
    }

    // ------------------------------------------------------------------------
    public List<Instance> getInstances() {
        // The internal list itself, not a copy.
        return _instances;
    }

    // ------------------------------------------------------------------------
    public void setSize(int instances) {
        boolean validSize = instances >= _min && instances <= _max;
        if (!validSize) {
            // With no upper bound the message reads e.g. "not less than 1", otherwise "1 ... 5".
            String maxMessage = _max == Integer.MAX_VALUE
                ? " not less than " + _min
                : _min + " ... " + _max;
            throw new IllegalStateException(
                "Illegal size " + instances + ", allowed is " + maxMessage);
        }

        while(_instances.size() > instances) {
            // removeInstance takes a 1-based position, so passing the size removes the last
            // instance; insertInstance takes a 0-based index, so passing the size appends.
            removeInstance(_instances.size());
        }
        while(_instances.size() < instances) {
            insertInstance(_instances.size());
        }
    }

    // ------------------------------------------------------------------------
    private void modifyInstances(ActionRequest request) {
        // Button 0 sits before the first instance and inserts at the front; buttons 1 to size
        // belong to the instances in list order. The loop bound is re-read each pass, so it
        // follows the size after an insert or remove.
        modifyInstance(request, 0);
        for (int i = 1; i <= _instances.size(); i++) {
            modifyInstance(request, i);
        }
    }

    // ------------------------------------------------------------------------
    private void modifyInstance(ActionRequest request, int instance) {
        if (((PmActionRequest) request).wasPressed(
                getButtonName(ACTION_INSERT, instance))) {
            // Position i used as a 0-based index places the new instance right after the i-th
            // instance, e.g. plus on 2 inserts at list index 2, between the second and third.
            insertInstance(instance);
        } else if (((PmActionRequest) request).wasPressed(
                getButtonName(ACTION_REMOVE, instance))) {
            // Position i is 1-based here, so minus on 2 removes list index 1.
            removeInstance(instance);
        }
    }

    // ------------------------------------------------------------------------
    private void insertInstance(int index) {
        // At max an insert request is ignored without error; removeInstance likewise ignores
        // requests at min.
        if (_instances.size() < _max) {
            _instances.add(index, new Instance(_fields, _nextIndex++));
        }
    }

    // ------------------------------------------------------------------------
    private void removeInstance(int index) {
        if (_instances.size() > _min) {
            _instances.remove(index - 1);
        }
    }

    // ------------------------------------------------------------------------
    private String getButtonName(String action, int index) {
        return _name + "." + index + "." + action;
    }

    // ------------------------------------------------------------------------
    protected FieldSet clone(String name, int index) {
        List<FormComponent> components = new ArrayList<FormComponent>(_fields.size());
        for (FormComponent component : _fields) {
            components.add(cloneComponent(component, index));
        }
        // The copy is named name.index and starts with as many instances as this set currently
        // has. For a nested set "phones" with field "num" inside outer instance 2, this gives set
        // "phones.2" whose first instance holds "num.2.1".
        return new FieldSet(name + "." + index, components, _min, _max, _instances.size());
    }

    // ------------------------------------------------------------------------
    private static FormComponent cloneComponent(FormComponent component, int index) {
        if (component instanceof FieldSet) {
            return ((FieldSet) component).clone(component.getName(), index);
        }
        else if (component instanceof Field) {
            return ((Field) component).clone(
                    component.getName() + "." + index);
        }
        else {
            // Only FieldSets and Fields can be cloned into an instance.
            throw new IllegalArgumentException("Unsupported field of instance: "
                    + component.getClass().getName());
        }
    }

    //_________________________________________________________________________
    public String toString() {
        return _name + '[' + _min + "..." + _max + ']' + _instances;
    }

    /**
     * One instance of the group of fields.
     */
    public static class Instance {

        // --------------------------------------------------------------------
        private final int _index;
        /**
         * Keyed by the template's name while each value carries the indexed name, so get("street")
         * finds "street.3" in instance 3.
         */
        private final Map<String, FormComponent> _fieldMap;

        // --------------------------------------------------------------------
        public Instance(List<? extends FormComponent> fields, int index) {
            // LinkedHashMap keeps components in template order for getComponents and getFields.
            _fieldMap = new LinkedHashMap<String, FormComponent>();
            _index = index;
            for (FormComponent component : fields) {
                FormComponent clone = cloneComponent(component, index);
                _fieldMap.put(component.getName(), clone);
            }
        }

        // --------------------------------------------------------------------
        public List<? extends FormComponent> getComponents() {
            return new ArrayList<FormComponent>(_fieldMap.values());
        }

        // --------------------------------------------------------------------
        public List<FormComponent> getFields() {
            List<FormComponent> result = new ArrayList<FormComponent>();
            for (FormComponent component : _fieldMap.values()) {
                if (component instanceof FormContainer) {
                    result.addAll(((FormContainer) component).getFields());
                }
                else {
                    result.add(component);
                }
            }
            return result;
        }

        // --------------------------------------------------------------------
        public Object get(String fieldname) {
            return _fieldMap.get(fieldname);
        }

        // --------------------------------------------------------------------
        public String toString() {
            // e.g. "[street, city]#3".
            return _fieldMap.keySet().toString() + '#' + _index;
        }
    }
}
