/*
 * Parses a numeric string into a Double, returning null for a null or empty string; non-numeric
 * text makes Double.parseDouble throw NumberFormatException straight to the caller.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

public class StringToDoubleConverter implements PropertyConverter<String, Double> {
    @Override
    public Double convert(IReadSession session, Schema sourceSchema, String source, PropertyMap propertyMap,
                          SchemaToProtoTypeMapper typeMapper) {
        return NullOrEmpty.isTrue(source)? null: Double.parseDouble(source);
    }
}
