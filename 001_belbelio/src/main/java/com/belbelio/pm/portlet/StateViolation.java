/*
 * Illegal-state exception whose message ArgumentViolation.getMessage builds from the condition and
 * description.
 */
package com.belbelio.pm.portlet;

public class StateViolation
		extends IllegalStateException {
	public StateViolation(String condition, String description) {
		super(ArgumentViolation.getMessage(condition, description));
	}
}
