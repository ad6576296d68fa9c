-- Table of DatabasePreferencesStorage under its default names (PostgreSQL): one row per value.
CREATE TABLE portlet_prefs (
    portlet VARCHAR(1000) NOT NULL,
    login VARCHAR(255) NOT NULL,
    key VARCHAR(255) NOT NULL,
    idx INTEGER NOT NULL,
    value TEXT,
    PRIMARY KEY (portlet, login, key, idx)
);
