package com.pelvanix.model.core;

/**
 * What a IV object offers.
 */
public interface IVObject {

    /** @return the object's guid */
    String getObjectGuid();
}
