package com.belbelio.libs.bean;

/**
 * A bean that is to be told when its initialization is complete.
 */
public interface InitializationPostProcessor {

    void initialized();

}
