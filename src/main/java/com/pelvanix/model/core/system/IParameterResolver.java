package com.pelvanix.model.core.system;

import com.pelvanix.model.EntityKeyName;

import java.util.List;

/**
 * What a i parameter resolver offers.
 */
public interface IParameterResolver {
    /**
     * @return the value of the named parameter
     */
    Object resolve(String parameter);

    /**
     * @return the value of the named parameter for these entities; by default the entities don't matter
     */
    default Object resolve(List<EntityKeyName> entities, String parameter) {
        return resolve(parameter);
    }
}
