package com.belbelio.pm.portlet.config;

/**
 * Interface that provides a general method for getting the names of objects.
 */
public interface Named {
    /**
     * Returns the name by which this object is identified.
     */
    public String getName();
}
