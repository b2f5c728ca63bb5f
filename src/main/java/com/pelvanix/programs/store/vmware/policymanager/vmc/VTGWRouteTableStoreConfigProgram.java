/*
 * Converts a base64-encoded VTGW route table protobuf into an AWS TGW route table entity, keyed by
 * owner account and table id. The table is linked to its transit gateway and to its routes through
 * GUID references. Before the stored route set is replaced, the old and new sets are passed to
 * InventoryUtils. Any change message it returns is appended to the caller's sdms list. Exceptions
 * are logged and produce an empty result.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.policyManager.VTGWRouteTablesMessage;
import com.pelvanix.model.aws.core.AWSTGWRouteTable;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VTGWRouteTableStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        List<IEntity> entities = new ArrayList<>();
        try {
            final PolicyManagerEntity vendorObject = newObj.getVendorObject();
            logger.info("Transforming VTGW Route Table SDM for routeTableId={} from managerId={}",
                    vendorObject.getEntityId(), newObj.getVendorObject().getManagerId());

            VTGWRouteTablesMessage rtbMessage = VTGWRouteTablesMessage.newBuilder().mergeFrom(
                    Base64.getDecoder().decode(vendorObject.getEntityData())).build();

            // This is the same key recipe the route program uses for its route-table reference, so
            // a route and its table resolve to each other.
            String rtbGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE_TABLE, rtbMessage.getOwnerAccountNumber(), rtbMessage.getId());
            AWSTGWRouteTable rtb = (AWSTGWRouteTable) sessionUtils.getOrCreateObject(customerId, rtbGuid,
                    ObjectType.AWS_TGW_ROUTE_TABLE, BaseCoreEntity.PropertyName._canonical.name());
            rtb.setVendorId(rtbMessage.getId());
            rtb.setName(rtbMessage.getName());
            rtb.setDescription(rtbMessage.getDescription());
            rtb.setRegion(rtbMessage.getRegion());
            rtb.setState(rtbMessage.getSyncState() );

            // The transit gateway GUID uses VMWARE_TRANSIT_GATEWAY keyed on owner account and VTgw
            // id, the same shape the SDDC group program uses for its L3 connector references.
            String tgwGuid = getGuidCreator().createGuid(ObjectType.VMWARE_TRANSIT_GATEWAY, rtbMessage.getOwnerAccountNumber(), rtbMessage.getVTgwId());
            Reference tgwRef = sessionUtils.createRef(customerId, tgwGuid, ObjectType.VMWARE_TRANSIT_GATEWAY);
            rtb.setTgw(tgwRef);

            Set<Reference> routes = new HashSet<>();
            for(String routeId: rtbMessage.getRoutesList()) {
                // Route references reuse the route program's key (owner account, route id), so
                // they point at route entities stored by that program.
                String routeGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE, rtbMessage.getOwnerAccountNumber(), routeId);
                Reference routeRef = sessionUtils.createRef(customerId, routeGuid, ObjectType.AWS_TGW_ROUTE);
                routes.add(routeRef);
            }

            final InventoryUtils inventoryUtils = new InventoryUtils(session);
            // The current routes are copied before setRoutes replaces them; done afterwards, the
            // comparison would see the new set on both sides.
            final SelfDescribingMessageDO inventoryChangeSDM = inventoryUtils.getInventoryChangeSDM(new HashSet<>(rtb.getRoutes()), routes, VTGWRouteTableStoreConfigProgram.class.getCanonicalName());
            // Only a non-null result is appended; the sdms list belongs to the caller and is
            // filled as a second output.
            if (inventoryChangeSDM != null)
                sdms.add(inventoryChangeSDM);

            rtb.setRoutes(routes);

            entities.add(rtb);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Exception occurred while processing VTGW Route tableMessage for rtbId=%s from managerId=%s",
                    newObj.getVendorObject().getEntityId(), newObj.getVendorObject().getManagerId()));
        }
        return entities;
    }
}
