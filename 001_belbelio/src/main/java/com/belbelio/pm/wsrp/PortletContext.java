package com.belbelio.pm.wsrp;

/**
 * A producer's portlet handle together with the opaque portlet state the producer asked the
 * consumer to keep. Not the javax.portlet context of com.belbelio.pm.portlet.PortletContext.
 */
public class PortletContext {
    private final String _handle;
    private byte[] _state;

    public PortletContext(String handle) {
        _handle = handle;
    }

    PortletContext(oasis.names.tc.wsrp.v1.types.PortletContext wsrpType) {
        this(wsrpType.getPortletHandle());
        _state = wsrpType.getPortletState();
    }

    public String getHandle() {
        return _handle;
    }

    public byte[] getState() {
        return _state;
    }

    public void setState(byte[] state) {
        _state = state;
    }

    oasis.names.tc.wsrp.v1.types.PortletContext toWsrpType() {
        oasis.names.tc.wsrp.v1.types.PortletContext result =
            new oasis.names.tc.wsrp.v1.types.PortletContext();
        result.setPortletHandle(_handle);
        result.setPortletState(_state);
        return result;
    }

    @Override
    public String toString() {
        return _handle;
    }
}
