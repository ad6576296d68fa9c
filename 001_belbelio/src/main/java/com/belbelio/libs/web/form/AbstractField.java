/*
 * Base state and lifecycle for a single form field: type, name, mandatory flag, an optional
 * validator, the last validation error and a set of string flags. init is the one entry point per
 * request: it clears the previous error, lets the subclass read its value through update, then
 * runs check, and stores any FormException as the field's error instead of propagating it.
 * Subclasses supply update, isEmpty and valueToString, and clone(String) creates renamed copies
 * for repeated groups.
 */
package com.belbelio.libs.web.form;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.portlet.ActionRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class AbstractField implements Field {

    // ------------------------------------------------------------------------
    protected static final Log _log = LogFactory.getLog(Field.class);

    // ------------------------------------------------------------------------
    public static final String ERROR_INCOMPLETE = "errorIncomplete";

    // ------------------------------------------------------------------------
    private final String _type;
    private String _name;
    private final boolean _isMandatory;
    private Validator _validator;
    /**
     * Set by init when update or check throws; null means the last init passed.
     */
    private FormException _error;
    /**
     * Created lazily by the first addFlags; null stands for no flags.
     */
    private Set<String> _flags;

    // ------------------------------------------------------------------------
    public AbstractField(String type, String name, boolean isMandatory) {
        _type = type;
        _name = name;
        _isMandatory = isMandatory;
        _error = null;
        _validator = null;
        _flags = null;
    }

    // ------------------------------------------------------------------------
    public Field clone(String name) {
        try {
            // Object.clone copies the fields shallowly, so the clone shares the validator and flag
            // set with the original; only the error is reset and the name replaced.
            AbstractField clone = (AbstractField) super.clone();
            clone._error = null;
            clone._name = name;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------
    public String getType() {
        return _type;
    }

    // ------------------------------------------------------------------------
    public String getName() {
        return _name;
    }

    // ------------------------------------------------------------------------
    public Validator getValidator() {
        return _validator;
    }

    // ------------------------------------------------------------------------
    public void setValidator(Validator validator) {
        _validator = validator;
    }

    // ------------------------------------------------------------------------
    public boolean isMandatory() {
        return _isMandatory;
    }

    // ------------------------------------------------------------------------
    public boolean hasError() {
        return _error != null;
    }

    // ------------------------------------------------------------------------
    public FormException getError() {
        return _error;
    }

    // ------------------------------------------------------------------------
    public boolean hasFlag(String flag) {
        return getFlags().contains(flag);
    }

    // ------------------------------------------------------------------------
    public Set<String> getFlags() {
        // Returns a read-only view, so callers must use addFlag or addFlags to change the flags.
        return _flags == null ? Collections.<String>emptySet() :
            Collections.unmodifiableSet(_flags);
    }

    // ------------------------------------------------------------------------
    public void addFlag(String flag) {
        addFlags(Collections.singleton(flag));
    }

    // ------------------------------------------------------------------------
    public void addFlags(Set<String> flags) {
        if (flags == null) {
            return;
        }
        // Builds a new set instead of adding to the old one, so a clone that shares the previous
        // set is not affected.
        _flags = getUnion(getFlags(), flags);
    }

    // ------------------------------------------------------------------------
    abstract protected void update(ActionRequest request);

    // ------------------------------------------------------------------------
    public final void init(ActionRequest request) {
        // Cleared first so an error from an earlier request does not survive a successful one.
        _error = null;
        try {
            update(request);
            check();
        }
        catch (FormException e) {
            _error = e;
        }
    }

    // ------------------------------------------------------------------------
    private final void check() throws FormException {
        // An empty optional field skips the validator entirely, so within init validators see only
        // non-empty fields; an empty mandatory field fails with ERROR_INCOMPLETE.
        if (isEmpty()) {
            if (_isMandatory) {
                throw new FormException(ERROR_INCOMPLETE);
            }
        }
        else if (_validator != null) {
            _validator.validate(this);
        }
    }

    // ------------------------------------------------------------------------
    abstract protected String valueToString();
    
    // ------------------------------------------------------------------------
    public String toString() {
        // For example a mandatory field "email" of type "text" holding "x" prints as
        // "*email(text)=x".
        return (_isMandatory ? "*" : "") + _name + "(" + _type + ")=" +
                valueToString();
    }

    // ------------------------------------------------------------------------
    private static Set<String> getUnion(Set<String> a, Set<String> b) {
        Set<String> union = new HashSet<String>(a);
        union.addAll(b);
        return union;
    }
}
