/*
 * Parses a string into an Integer, returning -1 instead of null for a null or empty string, so
 * that case looks the same as a literal "-1"; non-numeric text throws NumberFormatException.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

public class StringToIntConverter implements PropertyConverter<String, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, String source, PropertyMap propertyMap,
                          SchemaToProtoTypeMapper typeMapper) {
        return NullOrEmpty.isTrue(source)? -1: Integer.parseInt(source);
    }
}
