/*
 * Resolves the segments reached through a set of logical-router references and returns them as
 * reference objects carrying the segment key and, when present, its name. References are first
 * narrowed by object type. Each remaining router is then loaded from the read session, and its
 * segment's name is read as a separate property. A failure on one reference is logged and only
 * that reference is dropped, so the list can be shorter than the filtered set. Null or empty
 * input, or no matching references, gives an immutable empty list.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDWanEdgeSegmentConvertor implements PropertyConverter<Set<Reference>, List<ReferenceDO>> {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    public SDWanEdgeSegmentConvertor() {
    }

    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Set<Reference> logicalRouters, PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
        if (NullOrEmpty.isTrue(logicalRouters)) {
            return Collections.emptyList();
        }
        // object type 1212 identifies segment VRFs
        Set<Reference> segmentVrfs = logicalRouters.stream().filter(r -> r.getModelKey().getObjectType() == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE).collect(Collectors.toSet());
        if(NullOrEmpty.isTrue(segmentVrfs)){
            return Collections.emptyList();
        }

        List<ReferenceDO> segments = new ArrayList<>();
        for (Reference r : segmentVrfs) {
            try {
                // The cast relies on the type filter above. A failed read or cast lands in the
                // catch below and skips just this reference.
                VeloCloudLogicalRouter vrf = (VeloCloudLogicalRouter) session.get(r.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vrf == null || vrf.getSegment() == null) {
                    continue;
                }
                ReferenceDO.Builder b = ReferenceDO.newBuilder().setModelKey(vrf.getSegment().getModelKey()
                        .getKey());
                // The name comes from its own property read on the segment's key, not from the
                // loaded router. A null or empty name leaves the builder's name unset rather than
                // storing an empty string.
                String name = (String)session.retrieve(vrf.getSegment().getModelKey(),BaseCoreEntity.PropertyName._name.name()).get();
                if(NullOrEmpty.isFalse(name)) {
                    b.setName(name);
                }
                segments.add(b.build());
            } catch (Exception e) {
                logger.error("Error in getting segment info from segmentVrf {}", r, e);
            }
        }
        return segments;
    }
}
