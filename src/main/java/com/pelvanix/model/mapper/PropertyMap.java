package com.pelvanix.model.mapper;

/**
 * The mapping of one property of an entity onto a field of its denormalized message, as handed to
 * a {@link com.pelvanix.model.mapper.converter.PropertyConverter}.
 */
public class PropertyMap {
}
