/*
 * Identifies a preference set by portlet and user. It is stored as a two-element compound, with
 * the portlet id string at index 0 and the user id at index 1, and the getters read these back by
 * position.
 */
package com.belbelio.pm.portlet.prefs;

import com.belbelio.libs.util.Util;
import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.util.CompoundId;

public class PreferencesId extends CompoundId {

    public PreferencesId(PortletId portletId, String userId) {
        super(new String[] {portletId.asString(), userId});
    }

    public String toString() {
        return Util.getClassName(getClass()) + "["
                + getPortletId() + ", "
                + getUserId() + "]";
    }

    public PortletId getPortletId() {
        return PortletId.fromString(asArray()[0]);
    }

    public String getUserId() {
        return asArray()[1];
    }

}
