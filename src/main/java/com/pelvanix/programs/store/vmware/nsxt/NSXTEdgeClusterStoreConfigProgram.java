/*
 * Turns a stored NSX-T edge cluster record into an NSXTEdgeCluster entity. The record's raw JSON
 * is parsed with the shared custom mapper, the canonical entity for the record's GUID is fetched
 * or created, and its name, deployment and member node types, vendor id and manager reference are
 * copied over. Member transport nodes become references only when a canonical transport node
 * entity already exists in the session.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.vmware.nsx.model.EdgeCluster;
import com.vmware.nsx.model.EdgeClusterMember;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTEdgeCluster;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXTEdgeClusterStoreConfigProgram extends
        BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        EdgeCluster edgeCluster;
        try {
            NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
            edgeCluster = mapper.readValue(nsxtEntity.getEntityData(), EdgeCluster.class);
            // Fetched or created under the canonical property name; the cast relies on this GUID
            // being an edge cluster object.
            NSXTEdgeCluster ec = (NSXTEdgeCluster) sessionUtils
                    .getOrCreateObject(customerId, newObj.getObjectGuid(),
                            ObjectType.NSXT_EDGE_CLUSTER, BaseCoreEntity.PropertyName._canonical.name());
            ec.setManager(getManagerRef(newObj, customerId));
            ec.setName(edgeCluster.getDisplayName());
            ec.setDeploymentType(edgeCluster.getDeploymentType());
            ec.setMemberNodeType(edgeCluster.getMemberNodeType());
            ec.setVendorId(edgeCluster.getId());
            // Extracted once and reused for every member GUID below, paired with each member's
            // transport node id.
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            Set<Reference> memberNodes = new HashSet<>();
            for (EdgeClusterMember member : edgeCluster.getMembers()) {
                String nodeGuid = NSXTGuidCreator
                        .createGuid(
                                ObjectType.NSXT_TRANSPORT_NODE,
                                member.getTransportNodeId(),
                                managerId);
                Reference transportNodeRef = sessionUtils.createRef(customerId,
                        nodeGuid, ObjectType.NSXT_TRANSPORT_NODE);
                // Looks up the canonical transport node; a node not yet stored comes back null and
                // is left out of the members instead of being referenced.
                IEntity transportNodeEntity = session.get(transportNodeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (transportNodeEntity != null) {
                    memberNodes.add(transportNodeRef);
                }
            }
            ec.setMembers(memberNodes);
            ret.add(ec);
        } catch (Exception e) {
            // Any failure, including a JSON parse error, is rethrown unchecked, and no partial
            // list is returned.
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
