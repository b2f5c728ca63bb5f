/*
 * Base for store programs that map NSX ALB vendor JSON onto core entities, with storing of the raw
 * vendor entity turned off. It sets the shared name, vendor id, model key and manager reference.
 * It resolves "*_ref" fields that hold an API path ending in a UUID into references to other ALB
 * objects. When the target entity is not stored yet, it returns null and appends a message to the
 * caller's list that later adds the target's model key to the source entity under a named
 * property. It also offers VM lookup by IP, operational-status parsing and extraction of the
 * runtime configuration JSON.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBOperationalStatus;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BaseNSXALBStoreConfigProgram extends GenericStoreConfigProgram<BaseCoreEntity> {

    /**
     * Property names on the source entity that the deferred reference messages fill in.
     */
    static final String TENANT_REF = "tenantRef";
    static final String CLOUD_REF = "cloudRef";
    static final String SE_GROUP_REF = "seGroupRef";
    static final String POOL_REF = "pool";
    static final String POOL_GROUP_REF = "poolGroupRef";
    static final String PARENT_VS_REF = "parentVSRef";

    public static final String NSX_ALB = "NSX-ALB";

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected Reference getManagerRef(BaseCoreEntity newObj, int customerId) {
        // Only the hostname part of the vendor object's manager id is used as the guid of the
        // NSX_ALB_CLUSTER reference.
        String managerId = CommonUtils.extractHostname(newObj.getVendorObject().getManagerId());
        return sessionUtils.createRef(customerId, managerId, ObjectType.NSX_ALB_CLUSTER);
    }

    @Override
    protected void storeVendorEntity(BaseCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {}

    @Override
    protected BaseCoreEntity createCoreEntityInstance() {
        return new BaseCoreEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    /**
     * Uses the JSON keys "name" and "uuid" for name and vendor id.
     */
    protected void setBaseProperties(BaseDataEntity entity, JsonObject obj, int customerId, BaseCoreEntity baseCoreEntity, ObjectType objectType) {
        setBaseProperties(entity, obj, "name", "uuid", customerId, baseCoreEntity, objectType);
    }

    protected void setBaseProperties(BaseDataEntity entity, JsonObject obj, String namePropertyKey, String vendorPropertyKey,
                                     int customerId, BaseCoreEntity baseCoreEntity, ObjectType objectType) {
        String name = CommonUtils.getAsString(obj, namePropertyKey);
        String vendorId = CommonUtils.getAsString(obj, vendorPropertyKey);
        entity.setName(name);
        entity.setVendorId(vendorId);
        // An existing model key is kept; a new one is only looked up or created when none is set.
        if(entity.getModelKey()==null){
            entity.setModelKey(sessionUtils.getOrCreateModelKey(customerId, entity.getObjectGuid(), objectType));
        }
        // A cluster is itself the manager, so it gets no manager reference.
        if (!objectType.equals(ObjectType.NSX_ALB_CLUSTER)) {
            entity.setManager(getManagerRef(baseCoreEntity, customerId));
        }
    }

    protected Reference getTenantRef(JsonObject configObj, int customerId, String managerId, String srcMK, String hashKey, List<SelfDescribingMessageDO> sdms)
        throws Exception {
        String tenantURL = CommonUtils.getAsString(configObj, "tenant_ref");
        // Keeps the text after the "/api/tenant/" marker. For example, a value ending in
        // "/api/tenant/t1" yields "t1". A missing field, or one without the marker, gives null and
        // queues nothing.
        if (NullOrEmpty.isFalse(tenantURL) && tenantURL.contains("/api/tenant/")) {
            tenantURL = tenantURL.split("/api/tenant/")[1];
            return getTenantRef(tenantURL, customerId, managerId, srcMK, hashKey, sdms);
        }
        return null;
    }

    /**
     * The guid combines the tenant UUID with the manager id. If no such tenant is stored, a
     * message is queued that adds the tenant's model key to srcMK under TENANT_REF, and null is
     * returned for now.
     */
    protected Reference getTenantRef(String tenantUUID, int customerId, String managerId, String srcMK, String hashKey, List<SelfDescribingMessageDO> sdms)
        throws Exception {
        String tenantGuid = VMwareModelUtils.getObjectGuid(tenantUUID, managerId);
        Reference tenantRef = sessionUtils.createRef(customerId, tenantGuid, ObjectType.NSX_ALB_TENANT);
        if (!sessionUtils.checkEntityExistence(tenantRef)) {
            ModelKey modelKey = tenantRef.getModelKey();
            sdms.add(createSDMToSetReference(srcMK, modelKey.getKey(), TENANT_REF, customerId, hashKey));
            return null;
        }
        return tenantRef;
    }

    protected Reference getCloudRef(JsonObject configObj, int customerId, String managerId, String srcMK, String hashKey, List<SelfDescribingMessageDO> sdms)
        throws Exception {
        return getObjectRef(configObj, customerId, managerId, srcMK, hashKey, CLOUD_REF, "cloud_ref", "/api/cloud/", ObjectType.NSX_ALB_CLOUD, sdms);
    }

    protected Reference getSEGroupRef(JsonObject configObj, int customerId, String managerId, String srcMK, String hashKey, List<SelfDescribingMessageDO> sdms)
        throws Exception {
        return getObjectRef(configObj, customerId, managerId, srcMK, hashKey, SE_GROUP_REF, "se_group_ref", "/api/serviceenginegroup/", ObjectType.NSX_ALB_SE_GROUP,
            sdms);
    }

    protected Reference getPoolRef(JsonObject configObj, int customerId, String managerId, String srcMK, String hashKey, List<SelfDescribingMessageDO> sdms)
        throws Exception {
        return getObjectRef(configObj, customerId, managerId, srcMK, hashKey, POOL_REF, "pool_ref", "/api/pool/", ObjectType.NSX_ALB_POOL, sdms);
    }

    protected Reference getPoolGroupRef(JsonObject configObj, int customerId, String managerId, String srcMK, String hashKey, List<SelfDescribingMessageDO> sdms)
        throws Exception {
        return getObjectRef(configObj, customerId, managerId, srcMK, hashKey, POOL_GROUP_REF, "pool_group_ref", "/api/poolgroup/", ObjectType.NSX_ALB_POOL_GROUP, sdms);
    }

    /**
     * Same flow as the tenant lookup, with the JSON key, path marker, object type and target
     * property passed in. Null is returned both when the field is absent or lacks the marker, and
     * when the target is not stored yet; only the latter queues a message.
     */
    protected Reference getObjectRef(JsonObject configObj, int customerId, String managerId, String srcMK, String hashKey, String propertyKey, String jsonPropertyKey,
                                     String apiKey, ObjectType objectType, List<SelfDescribingMessageDO> sdms) throws Exception {
        Reference objReference = null;
        String objUUID = CommonUtils.getAsString(configObj, jsonPropertyKey);
        if (NullOrEmpty.isFalse(objUUID) && objUUID.contains(apiKey)) {
            objUUID = objUUID.split(apiKey)[1];
            String objGuid = VMwareModelUtils.getObjectGuid(objUUID, managerId);
            objReference = sessionUtils.createRef(customerId, objGuid, objectType);
            if (!sessionUtils.checkEntityExistence(objReference)) {
                ModelKey modelKey = objReference.getModelKey();
                sdms.add(createSDMToSetReference(srcMK, modelKey.getKey(), propertyKey, customerId, hashKey));
                return null;
            }
        }
        return objReference;
    }

    protected SelfDescribingMessageDO createSDMToSetReference(String srcMkKey, String dstMkKey, String propertyKey, int customerId, String hashKey) {
        List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
        fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, propertyKey, Lists.newArrayList(dstMkKey)));

        // Uses the inherited currentTime as the message time.
        return GenericReferenceUtils.createGenericReferenceSDM(srcMkKey, fieldUpdateDataList, customerId, hashKey, currentTime);
    }

    /**
     * Finds VM model keys for the IP and loads their canonical entities. It narrows them by vendor
     * id, then by name, each only when given. A VM is returned only if exactly one remains; if
     * none remain or several do, it logs and returns null.
     */
    protected VirtualMachineData getVMByIP(int customerId, String ipAddress, String vmVendorId, String vmName) throws Exception {
        List<ModelKey> vmMks = ProgramUtils.getVMByIp(customerId, configStore, ipAddress, currentTime, new HashMap<>(), true);
        if (NullOrEmpty.isTrue(vmMks)) {
            logger.warn("Can't find vm modelkeys for the corresponding ipAddress {}", ipAddress);
            return null;
        }

        logger.info("Found {} vmMks  for ipAddresses-{}.", vmMks.size(), ipAddress);

        List<VirtualMachineData> vms = Lists.newArrayList((Iterable) sessionUtils.getEntities(vmMks,
            com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get());
        if (NullOrEmpty.isFalse(vmVendorId)) {
            vms = vms.stream().filter(vm -> vmVendorId.equals(vm.getVendorId())).collect(Collectors.toList());
        }

        if (NullOrEmpty.isFalse(vmName)) {
            vms = vms.stream().filter(vm -> vmName.equals(vm.getName())).collect(Collectors.toList());
        }
        if (NullOrEmpty.isFalse(vms) && vms.size() == 1) {
            return vms.get(0);
        }
        if (NullOrEmpty.isTrue(vms)) {
            logger.info("Could not find any VM with IP - {} ", ipAddress);
        } else {
            logger.error("Can't determine the VM from the list of VMs deterministically for vms found - {}", vms.stream().map(vm -> vm.getModelKey().getKey()).collect(Collectors.joining(",")));
        }
        return null;
    }

    /**
     * Returns null when "oper_status" or its "state" is missing or empty. Otherwise the state
     * string is mapped by NSXALBOperationalStatus.getStatus.
     */
    public NSXALBOperationalStatus getOperationStatus(JsonObject operationalStatusObj) {
        JsonObject stateObj = CommonUtils.getJsonObject(operationalStatusObj, "oper_status");
        if(stateObj==null){
            return null;
        }
        String state = CommonUtils.getAsString(stateObj, "state");
        if(NullOrEmpty.isTrue(state)){
            return null;
        }
        return NSXALBOperationalStatus.getStatus(state);
    }

    /**
     * The first associated entity keyed "RUNTIME_CONFIG" is parsed. Gson throws if its value is
     * not a JSON object. Null is returned when there is no such entry.
     */
    public JsonObject getRuntimeObject(BaseEntity baseEntity){
        for (KeyValue kv : baseEntity.getAssociatedEntities()) {
            if("RUNTIME_CONFIG".equals(kv.getKey())){
                JsonParser parser = new JsonParser();
                return parser.parse(kv.getValue()).getAsJsonObject();
            }
        }
        return null;
    }
}
