package com.belbelio.pm;

import com.belbelio.pm.portlet.prefs.PreferencesId;

import java.util.Map;

/**
* Interface for persisting preferences of portlets
*/
public interface PreferencesStorage {

    /**
     * Loads preferences for particular portlet identified by
     * {@link PreferencesId}.
     *
     * @param preferencesId identifies preferences to load
     * @return preferences
     * @throws StorageException
     */
    Map<String, String[]> load(PreferencesId preferencesId) throws StorageException;

    /**
     * Stores preferences for particular portlet identified by
     * {@link PreferencesId}.
     *
     * @param preferencesId identifies preferences to store
     * @param preferences preferences to store
     */
    void store(
        PreferencesId preferencesId, Map<String, String[]> preferences) throws StorageException;

}
