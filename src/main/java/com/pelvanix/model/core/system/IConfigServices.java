package com.pelvanix.model.core.system;

/**
 * What a iconfig services offers.
 */
public interface IConfigServices {
}
