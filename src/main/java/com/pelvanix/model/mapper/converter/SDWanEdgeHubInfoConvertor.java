/*
 * Reduces an edge's set of VPN hub configurations to a flag: false when the set is null or empty,
 * true as soon as it holds any entry, regardless of what the entries contain.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.sdwan.velocloud.VPNHubConfiguration;
import com.pelvanix.storage.session.IReadSession;

import java.util.Set;

public class SDWanEdgeHubInfoConvertor implements PropertyConverter<Set<VPNHubConfiguration>, Boolean> {
    @Override
    public Boolean convert(IReadSession session, Schema sourceSchema, Set<VPNHubConfiguration> source, PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
       if(NullOrEmpty.isTrue(source)){
           return false;
       }
       return true;
    }
}
