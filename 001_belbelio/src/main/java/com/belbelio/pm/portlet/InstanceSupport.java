/*
 * Empty interface with no methods; implementing it only gives a class this type.
 */
package com.belbelio.pm.portlet;

public interface InstanceSupport {
}
