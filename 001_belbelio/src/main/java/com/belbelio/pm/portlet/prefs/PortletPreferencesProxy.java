/*
 * Gives a request its own working copy of a PortletPreferences. The copy shares the master's
 * defaults and read-only keys but builds a new StringMapping from the master's user mapping.
 * Storing through the proxy runs validation and persistence on the master.
 */
package com.belbelio.pm.portlet.prefs;

import com.belbelio.libs.util.StringMapping;
import com.belbelio.pm.portlet.StateViolation;

import java.io.IOException;

import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;

public class PortletPreferencesProxy extends AbstractPortletPreferences {

    private PortletPreferences _master;
    private boolean _isModifiable;

    public PortletPreferencesProxy(PortletPreferences master, boolean isModifiable) {
        super(master);
        _master = master;
        _isModifiable = isModifiable;
    }

    public void setValue(String name, String value) throws ReadOnlyException {
        super.setValue(name, value);
    }

    public void setValues(String name, String[] values) throws ReadOnlyException {
        super.setValues(name, values);
    }

    public void reset(String name) throws ReadOnlyException {
        super.reset(name);
    }

    /**
     * Throws StateViolation unless the proxy is modifiable. Otherwise the master takes this
     * proxy's mapping before validating and writing, and gets its own back if the validator
     * refuses it.
     */
    protected void storeInternal() throws IOException, ValidatorException {
        assertIsModifiable();
        StringMapping stored = _master.getMapping();
        // After a successful store, the master and the proxy hold the same StringMapping instance,
        // so later changes through the proxy also change the master's values. On IOException the
        // master keeps the proxy's mapping.
        _master.setMapping(getMapping());
        try {
            _master.storeInternal();
        } catch (ValidatorException e) {
            _master.setMapping(stored);
            throw e;
        }
    }

    private void assertIsModifiable() {
        if (!_isModifiable) {
            throw new StateViolation("xcvii",
                    "preferences must not be modified or stored during render request");
        }
    }

}
