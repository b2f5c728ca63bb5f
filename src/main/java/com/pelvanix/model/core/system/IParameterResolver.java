package com.pelvanix.model.core.system;

/**
 * What a iparameter resolver offers.
 */
public interface IParameterResolver {
}
