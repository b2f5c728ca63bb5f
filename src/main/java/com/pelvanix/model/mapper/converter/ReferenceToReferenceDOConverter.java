package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.denormalized.ReferenceDO;

/**
 * Turns a reference of an entity into the reference of its denormalized message.
 */
public final class ReferenceToReferenceDOConverter {

    private ReferenceToReferenceDOConverter() {
    }

    /** @return the model key string and name of the reference */
    public static ReferenceDO convert(Reference reference) {
        return reference.toReferenceDO();
    }
}
