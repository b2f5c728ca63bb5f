package com.pelvanix.model.core.system;

/**
 * What a i config services offers.
 */
public interface IConfigServices {
}
