/*
 * Renders a collection of strings as one bracketed text value, appending each element with a comma
 * separator inside square brackets. The session, schema, property map and type mapper are not
 * used.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collection;

public class CollectionToStringConverter implements PropertyConverter<Collection<String>, String> {

    @Override
    public String convert(IReadSession session, Schema sourceSchema, Collection<String> source, PropertyMap propertyMap,
            SchemaToProtoTypeMapper typeMapper) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // A null source gives the same output as an empty one, "[]".
        if (source != null) {
            for (String elem : source) {
                sb.append(elem);
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
