/*
 * Counts the VRF NAT info entries on a NATted IP entity, returning 0 for a null entity. The count
 * is the map's size, so null values are counted here even though the list converter drops them.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

public class VrfNatInfoSizeConvertor implements PropertyConverter<NattedIpEntity, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, NattedIpEntity source, PropertyMap propertyMap,
                          SchemaToProtoTypeMapper typeMapper) {
        if(source == null) {
            return 0;
        }

        return source.getVrfNatInfos().size();
    }
}
