/*
 * Holds the producer's opaque registration state bytes and stores the given array reference
 * without copying it. Only subclasses and the package can replace it.
 */
package com.belbelio.pm.wsrp;

public class RegistrationState {
	private byte[] _state;

	public RegistrationState(byte[] state) {
		_state = state;
	}

	RegistrationState(oasis.names.tc.wsrp.v1.types.RegistrationState wsrpType) {
		this(wsrpType.getRegistrationState());
	}

	public byte[] getState() {
		return _state;
	}

	protected void setState(byte[] state) {
		_state = state;
	}
}
