/*
 * Pairs a registration handle with the state bytes inherited from RegistrationState, and converts
 * to and from the WSRP v1 RegistrationContext type.
 */
package com.belbelio.pm.wsrp;

public class RegistrationContext extends RegistrationState {
	private final String _handle;

	public RegistrationContext(String handle, byte[] state) {
		super(state);
		_handle = handle;
	}

	RegistrationContext(oasis.names.tc.wsrp.v1.types.RegistrationContext wsrpType) {
		this(wsrpType.getRegistrationHandle(), wsrpType.getRegistrationState());
	}

	public String getHandle() {
		return _handle;
	}

	/**
	 * Takes the other object's array itself rather than a copy, and leaves the handle unchanged.
	 */
	public void setState(RegistrationState state) {
		super.setState(state.getState());
	}

	oasis.names.tc.wsrp.v1.types.RegistrationContext toWsrpType() {
		oasis.names.tc.wsrp.v1.types.RegistrationContext result =
				new oasis.names.tc.wsrp.v1.types.RegistrationContext();
		result.setRegistrationHandle(_handle);
		result.setRegistrationState(getState());
		return result;
	}

	@Override
	public String toString() {
		return _handle;
	}
}
