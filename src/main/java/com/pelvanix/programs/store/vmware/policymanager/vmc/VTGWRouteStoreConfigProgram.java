/*
 * Converts one policy-manager vendor object holding a base64-encoded VTGW route protobuf into an
 * AWS TGW route entity. The entity is fetched or created by a GUID built from the owner account
 * number and the route id. transform decodes the payload and copies the scalar fields. It links
 * the route table by a GUID built the same way, then asks getTargetRef for a reference to the
 * next-hop target, chosen by target type. Any exception, including an unsupported target type, is
 * logged, and the method returns an empty list.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.VTGWRouteMessage;
import com.pelvanix.dp.policyManager.VTGWRouteTargetType;
import com.pelvanix.model.aws.core.AWSTGWRoute;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public class VTGWRouteStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        List<IEntity> entities = new ArrayList<>();
        try {
            final PolicyManagerEntity vendorObject = newObj.getVendorObject();
            logger.info("Transforming VTGW Route SDM for routeId={} from managerId={}",
                    vendorObject.getEntityId(), newObj.getVendorObject().getManagerId());

            // The entity data is base64 text; the decoded bytes are merged into a fresh builder,
            // and a malformed payload throws into the catch below.
            VTGWRouteMessage routeMessage = VTGWRouteMessage.newBuilder().mergeFrom(
                    Base64.getDecoder().decode(vendorObject.getEntityData())).build();

            // The GUID is keyed on owner account plus route id, so a route sent again maps to the
            // same object, which getOrCreateObject returns for updating instead of a second copy.
            String routeGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE, routeMessage.getOwnerAccountNumber(), routeMessage.getId());
            AWSTGWRoute route = (AWSTGWRoute) sessionUtils.getOrCreateObject(customerId, routeGuid,
                    ObjectType.AWS_TGW_ROUTE, BaseCoreEntity.PropertyName._canonical.name());
            route.setVendorId(routeMessage.getId());
            route.setNetwork(routeMessage.getDestination());
            // The next-hop type is stored as the constant name of the target type, not as a
            // separate code.
            route.setNextHopType(routeMessage.getTargetType().name());
            route.setNextHop(routeMessage.getTargetId());
            route.setDuplicated(routeMessage.getIsDuplicated());

            // The GUID uses the same object type and (owner account, table id) key that
            // VTGWRouteTableStoreConfigProgram uses for its table, so this reference points at
            // that entity.
            String rtbGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE_TABLE, routeMessage.getOwnerAccountNumber(), routeMessage.getRouteTableId());
            Reference routeTableRef = sessionUtils.createRef(customerId, rtbGuid, ObjectType.AWS_TGW_ROUTE_TABLE);
            route.setRouteTable(routeTableRef);

            Reference targetRef = getTargetRef(customerId, routeMessage.getTargetManager(), routeMessage.getTargetType(), routeMessage.getTargetId());
            // A null reference comes from an SDDC target with no association; the route's existing
            // target is then left as it was.
            if(targetRef != null)
                route.setTarget(targetRef);
            entities.add(route);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Exception occurred while processing vTGW Route Message for routeId=%s from managerId=%s",
                    newObj.getVendorObject().getEntityId(), newObj.getVendorObject().getManagerId()));
        }
        return entities;
    }

    /**
     * For SDDC targets the reference comes from an association lookup and may be null. VPC and DX
     * gateway references are built from GUIDs keyed on the target manager and target id.
     */
    private Reference getTargetRef(int customerId, String targetManager, VTGWRouteTargetType targetType, String targetId) throws Exception {
        switch (targetType) {
            case SDDC:
                ObjectType objectType = ObjectType.VMC_SDDC;
                EntityAssociationService entityAssociationService = new EntityAssociationService(session);
                Set<Reference> sddcRef = entityAssociationService.getAssociatedReferences(customerId, targetId, objectType, targetManager);
                // A null or empty association set means no SDDC is known for this id, so the
                // caller gets null rather than an exception.
                if(NullOrEmpty.isTrue(sddcRef)) return null;
                // Takes the single reference out of the association set.
                return CommonUtils.firstAndOnlyOf(sddcRef);
            case VPC:
                return sessionUtils.createRef(customerId, getGuidCreator().createGuid(ObjectType.AWS_VPC, targetManager, targetId), ObjectType.AWS_VPC);
            case DGW:
                return sessionUtils.createRef(customerId, getGuidCreator().createGuid(ObjectType.AWS_DX_GATEWAY, targetManager, targetId), ObjectType.AWS_DX_GATEWAY);
            default:
                // transform catches this, so an unknown target type drops the whole route, not
                // only its target.
                throw new IllegalArgumentException(String.format("Unsupported targetType=%s, targetId=%s, targetManager=%s ",targetType, targetId, targetManager));
        }
    }
}
