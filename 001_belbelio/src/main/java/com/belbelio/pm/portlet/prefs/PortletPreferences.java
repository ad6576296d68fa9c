/*
 * Backs the preferences of one portlet and user with a PreferencesStorage. At construction it
 * loads the saved map for its id as the user mapping. It derives the default values, read-only
 * keys and optional validator from the portlet's PreferencesDefinition. On store, the validator,
 * when present, checks this object first, and only then is the user mapping written back under the
 * same id.
 */
package com.belbelio.pm.portlet.prefs;

import com.belbelio.libs.util.StringMapping;
import com.belbelio.pm.PreferencesStorage;
import com.belbelio.pm.portlet.PortletContainerException;
import com.belbelio.pm.portlet.config.Preference;
import com.belbelio.pm.portlet.config.PreferencesDefinition;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.portlet.PreferencesValidator;
import javax.portlet.ValidatorException;

public class PortletPreferences extends AbstractPortletPreferences {

    private final PreferencesId _id;
    private final PreferencesStorage _storage;
    private final PreferencesValidator _validator;

    public PortletPreferences(PreferencesId id, PreferencesStorage storage,
            PreferencesDefinition definition)
            throws IOException, PortletContainerException {
        // The helpers are static because no instance state may be used before the superclass
        // constructor has run.
        super(loadMapping(storage, id), getDefaultMapping(definition), getReadOnlyKeys(definition));
        _id = id;
        _storage = storage;
        _validator = getValidator(definition);
    }

    public PreferencesId getId() {
        return _id;
    }



    protected void storeInternal() throws IOException, ValidatorException {
        if (_validator != null) {
            _validator.validate(this);
        }
        // Only the user mapping is written; defaults come from the definition at construction and
        // are never stored.
        _storage.store(_id, getMapping().getMap());
    }



    private static StringMapping loadMapping(PreferencesStorage storage, PreferencesId id) throws IOException {
        final Map<String,String[]> map = storage.load(id);
        // A null result from the storage starts the preferences from an empty mapping.
        return map == null ? new StringMapping() : new StringMapping(map);
    }

    private static StringMapping getDefaultMapping(PreferencesDefinition definition) {
        final StringMapping result = new StringMapping();
        if (definition == null || definition.getPreferences() == null) {
            return result;
        } else {
            for (final Preference p : definition.getPreferences()) {
                final List<String> values = p.getValues();
                // A preference with no value list gets no default, so reads of it fall back to the
                // caller's value even when it is flagged read-only.
                if (values == null) {
                    continue;
                }
                result.setValues(p.getName(),
                        values == null ? null : values.toArray(new String[values.size()]));
            }
            return result;
        }
    }

    private static Set<String> getReadOnlyKeys(PreferencesDefinition definition) {
        if (definition == null || definition.getPreferences() == null) {
            return Collections.emptySet();
        } else {
            final Set<String> result = new HashSet<String>();
            for (final Preference p : definition.getPreferences()) {
                if (p.isReadOnly()) {
                    result.add(p.getName());
                }
            }
            return result;
        }
    }

    private static PreferencesValidator getValidator(PreferencesDefinition definition) throws PortletContainerException {
        if (definition == null) {
            return null;
        }
        final String className = definition.getValidatorClassName();
        return className == null ? null : createValidator(className);
    }

    private static PreferencesValidator createValidator(String className) throws PortletContainerException {
        try {
            // Needs a class that this class's loader can find, that implements
            // PreferencesValidator and that has an accessible no-argument constructor. Any
            // failure, including a ClassCastException from asSubclass, becomes a
            // PortletContainerException that aborts construction.
            return Class.forName(className)
                    .asSubclass(PreferencesValidator.class)
                    .newInstance();
        } catch (final Exception e) {
            throw new PortletContainerException(
                    "cannot create preferences validator instance: " + className, e);
        }
    }

}
