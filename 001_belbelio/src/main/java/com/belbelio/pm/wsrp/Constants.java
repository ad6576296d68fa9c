/*
 * WSRP v1 namespace, plus the wsrp:-prefixed parameter names for navigational and interaction
 * state.
 */
package com.belbelio.pm.wsrp;

public interface Constants {

  final static String WSRP_NAMESPACE = "urn:oasis:names:tc:wsrp:v1:wsdl";
  final static String WSRP_PREFIX = "wsrp:";
  final static String WSRP_PARAMETER_NAVIGATIONAL_STATE = WSRP_PREFIX + "navigationalState";
  final static String WSRP_PARAMETER_INTERACTION_STATE = WSRP_PREFIX + "interactionState";
}
