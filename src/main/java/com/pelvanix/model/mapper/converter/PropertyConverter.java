package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;

import com.pelvanix.storage.session.IReadSession;

/**
 * Computes the value of one property of a denormalized message from a property (or the whole
 * object) of the entity it is built from.
 *
 * @param <S> the type of the source value
 * @param <T> the type of the value it becomes
 */
public interface PropertyConverter<S, T> {

    /**
     * @param session      where to read the related entities the value needs
     * @param sourceSchema the schema of the source entity
     * @param source       the source value (null when the entity has none)
     * @param propertyMap  the mapping of the property being converted
     * @param typeMapper   the mapper from schema types to message types the conversion runs under
     * @return the converted value
     */
    T convert(IReadSession session, Schema sourceSchema, S source, PropertyMap propertyMap,
              SchemaToProtoTypeMapper typeMapper);
}
