/*
 * Shared base for the VeloCloud store programs, built on the generic store config program over
 * BaseCoreEntity. After the parent starts it creates the SD-WAN event service and the layer 3
 * domain helper that subclasses use. It turns off storing of vendor entities, builds the VeloCloud
 * manager reference from an entity's manager id, and turns associated entity entries into
 * references.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.sdwan.event.SDWanEventService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.common.ConfigKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public abstract class BaseVeloCloudStoreConfigProgram extends GenericStoreConfigProgram<BaseCoreEntity> {

    private static final String COMMA_DELIMITER = ",";

    /**
     * Both helpers stay null until doStart succeeds, so subclasses must not use them before the
     * program starts.
     */
    SDWanEventService sdWanEventService;
    protected Layer3DomainHelper l3DomainHelper;

    @Override
    protected boolean doStart() {
        // The helpers are created only after the parent start succeeds; on failure the method
        // returns false and leaves them unset.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        this.sdWanEventService = new SDWanEventService();
        this.l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        return true;
    }

    /**
     * Returning false together with the empty storeVendorEntity means the vendor copy of an entity
     * is never written by these programs.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected void storeVendorEntity(BaseCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {
    }

    @Override
    protected BaseCoreEntity createCoreEntityInstance() {
        return new BaseCoreEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    @Override
    protected Reference getManagerRef(BaseCoreEntity newObj, int customerId) {
        // The manager id is cut to its hostname and used both as entity id and manager id when
        // building the manager guid.
        String managerId = CommonUtils.extractHostname(newObj.getVendorObject().getManagerId());
        String managerGuid = GuidUtils.getVeloCloudEntityGuid(managerId, managerId, ObjectType.VELOCLOUD_MANAGER);
        return sessionUtils.createRef(customerId, managerGuid, ObjectType.VELOCLOUD_MANAGER);
    }

    /**
     * Gathers references from every associated entry whose key equals entityKey, splitting each
     * value on commas; for example "a, b,a" splits into "a", " b", "a", the set drops the repeat,
     * and trimming gives guids for a and b.
     */
    Set<Reference> getAssociatedEntityReferenceSet(BaseEntity veloCloudEntity, int customerId, String entityKey, String managerId,
            ObjectType objectType) {
        Set<Reference> refSet = new HashSet<>();
        List<KeyValue> associatedEntities = veloCloudEntity.getAssociatedEntities();
        for (KeyValue kv : associatedEntities) {
            if (kv.getKey().equals(entityKey)) {
                Set<String> associatedEntityIdSet = new HashSet<>(Arrays.asList(kv.getValue().split(COMMA_DELIMITER)));
                for (String associatedEntityId : associatedEntityIdSet) {
                    refSet.add(sessionUtils.createRef(customerId,
                            GuidUtils.getVeloCloudEntityGuid(associatedEntityId.trim(), managerId, objectType), objectType));
                }
            }
        }
        return refSet;
    }

    /**
     * Returns a reference for the first entry whose key matches, using its whole trimmed value
     * without splitting; returns null when no entry matches or the list is empty.
     */
    @Nullable
    Reference getAssociatedEntityReference(BaseEntity veloCloudEntity, int customerId, String entityKey, String managerId,
            ObjectType objectType) {
        List<KeyValue> associatedEntities = veloCloudEntity.getAssociatedEntities();
        for (KeyValue kv : associatedEntities) {
            if (kv.getKey().equals(entityKey)) {
                String associatedEntityId = kv.getValue();
                return sessionUtils.createRef(customerId,
                        GuidUtils.getVeloCloudEntityGuid(associatedEntityId.trim(), managerId, objectType), objectType);
            }
        }
        return null;
    }
}
