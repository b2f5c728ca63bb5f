package com.pelvanix.model.core.system;

/**
 * What a i parameter resolver offers.
 */
public interface IParameterResolver {
    /**
     * @return the value of the named parameter
     */
    Object resolve(String parameter);
}
