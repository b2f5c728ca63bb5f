package com.pelvanix.model.core;

/**
 * What a ivobject offers.
 */
public interface IVObject {
}
