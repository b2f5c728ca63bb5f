/*
 * Turns one NSX ALB pool group entity into a single pool group object. transform parses the entity
 * JSON and looks up the group by a GUID built from the entity ID and the manager hostname. It then
 * sets the base properties, tenant and cloud references, members, and the operational status when
 * a runtime object exists. processPoolGroupMembers turns each member entry into a ServerPoolInfo,
 * resolving the pool reference and reading the pool's stored name from the session.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.base.Throwables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup;
import com.pelvanix.model.core.nsxalb.ServerPoolInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NSXALBPoolGroupStoreProgram extends BaseNSXALBStoreConfigProgram {

    /**
     * Returns a one-element list holding the pool group. Any failure is logged and rethrown
     * unchecked through Throwables.propagate.
     */
    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<IEntity>();
        BaseEntity baseEntity = (BaseEntity) newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);

        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            String managerId = CommonUtils.extractHostname(baseEntity.getManagerId());

            String guid = VMwareModelUtils.getObjectGuid(baseEntity.getEntityId(), managerId);
            NSXALBServerPoolGroup poolGroup = (NSXALBServerPoolGroup) sessionUtils.getOrCreateObject(customerId, guid,
                    ObjectType.NSX_ALB_POOL_GROUP, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            setBaseProperties(poolGroup, obj, customerId, newObj, ObjectType.NSX_ALB_POOL_GROUP);

            poolGroup.setTenantRef(getTenantRef(obj, customerId, managerId, poolGroup.getModelKey().getKey(),
                    poolGroup.getVendorId(), sdms));

            poolGroup.setCloudRef(getCloudRef(obj, customerId, managerId, poolGroup.getModelKey().getKey(),
                    poolGroup.getVendorId(), sdms));

            processPoolGroupMembers(obj, poolGroup, customerId, managerId);

            JsonObject runtimeObject = getRuntimeObject(baseEntity);
            // Without a runtime object the status is left untouched rather than set to null, so an
            // earlier stored status stays.
            if (runtimeObject != null) {
                poolGroup.setOperationStatus(getOperationStatus(runtimeObject));
            }
            ret.add(poolGroup);
        } catch (Exception e) {
            logger.error("Error in mapping nsx alb pool entity", e);
            throw Throwables.propagate(e);
        }

        return ret;
    }

    /**
     * Builds a fresh list and replaces the group's members wholesale, so members that disappear
     * from the JSON are dropped. Every array element yields one entry, even when its pool
     * reference cannot be resolved; that entry's name and reference stay null.
     */
    private void processPoolGroupMembers(JsonObject obj, NSXALBServerPoolGroup poolGroup, int customerId,
                                         String managerId) throws ExecutionException, InterruptedException {
        List<ServerPoolInfo> poolGroupMembers = new ArrayList<>();
        JsonArray membersArray = CommonUtils.getJsonArray(obj, "members");
        for (JsonElement ele : CollectionUtils.emptyIfNull(membersArray)) {
            ServerPoolInfo serverPoolInfo = new ServerPoolInfo();
            JsonObject memberObj = ele.getAsJsonObject();
            Reference poolRef = null;
            String poolUUID = CommonUtils.getAsString(memberObj, "pool_ref");
            String poolName = null;
            if(NullOrEmpty.isFalse(poolUUID) && poolUUID.contains("/api/pool/")){
                poolUUID = poolUUID.split("/api/pool/")[1];
                poolRef = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid(poolUUID, managerId), ObjectType.NSX_ALB_POOL);
                // The name is read from the stored pool object, and get() blocks until the session
                // returns it. It is null if the pool has no stored name yet.
                poolName = (String) session.retrieve(poolRef.getModelKey(),
                        com.pelvanix.model.core.BaseCoreEntity.PropertyName._name.name()).get();
            }
            serverPoolInfo.setName(poolName);
            serverPoolInfo.setPoolRef(poolRef);
            // A member without a "ratio" field counts as ratio 1.
            serverPoolInfo.setRatio(CommonUtils.getAsInt(memberObj, "ratio", 1));
            serverPoolInfo.setPriorityLabel(CommonUtils.getAsString(memberObj, "priority_label"));
            poolGroupMembers.add(serverPoolInfo);
        }
        poolGroup.setMembers(poolGroupMembers);
    }
}
