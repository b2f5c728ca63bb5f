package com.pelvanix.model.core.system;

/**
 * What a ientity source offers.
 */
public interface IEntitySource {
}
