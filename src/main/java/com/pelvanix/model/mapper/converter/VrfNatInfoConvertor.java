/*
 * Lists the VRFs recorded on a NATted IP entity as reference objects. It takes the values of the
 * entity's VRF NAT info map, drops null entries, and converts each entry's VRF reference. A null
 * entity gives an empty mutable list, and the order follows the map's value iteration.
 */
package com.pelvanix.model.mapper.converter;

import com.google.common.collect.Lists;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.stream.Collectors;

public class VrfNatInfoConvertor implements PropertyConverter<NattedIpEntity, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, NattedIpEntity source, PropertyMap propertyMap,
                                    SchemaToProtoTypeMapper typeMapper) {
        if(source == null) {
            return Lists.newArrayList();
        }
        return source.getVrfNatInfos().values().stream()
                .filter(vrfNatInfo -> vrfNatInfo != null)
                .map(vrfNatInfo -> vrfNatInfo.getVrf().toReferenceDO()).collect(Collectors.toList());
    }
}
