package com.pelvanix.model.core.system;

/**
 * What a i parameter resolver offers.
 */
public interface IParameterResolver {
}
