/*
 * Declares no methods, so an implementing class gains only this type, no behavior.
 */
package com.belbelio.pm.portlet;

public interface NestedContentSupport {
}
