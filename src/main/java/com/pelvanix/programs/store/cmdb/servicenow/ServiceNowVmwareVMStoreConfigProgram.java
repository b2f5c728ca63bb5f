/*
 * Turns a ServiceNow VMware VM record into a ServiceNow entity for the config store and links it
 * to the matching VM object. transform parses the record's JSON data into a VM message and copies
 * its VM and vCenter identifiers into the entity's property bag. It then resolves the vCenter
 * identifier to a guid through a time-limited cache built in doStart, and uses that guid to derive
 * the VM guid and add a reference to the VM. doStart must run before transform, since the cache is
 * otherwise null.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowVmwareVMEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.cmdb.DiscoveredAppProgramConstants;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ServiceNowVmwareVMStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {
    /**
     * Maps a customer-scoped vCenter cache key to the vCenter guid. An absent value is cached like
     * a present one until it expires, so a vCenter that was not found is not fetched again within
     * the timeout.
     */
    private LoadingCache<String, Optional<String>> vcUUIDCache;

    @Override
    protected boolean doStart() {
        vcUUIDCache = CacheBuilder.newBuilder()
                .maximumSize(DiscoveredAppProgramConstants.CACHE_SIZE)
                .expireAfterWrite(DiscoveredAppProgramConstants.CACHE_TIMEOUT, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, Optional<String>>() {
                            @Override
                            public Optional<String> load(String custmerVcUuid) {
                                // Runs only on a cache miss or after expiry, and receives the
                                // combined key from getVcCacheKey rather than the raw vCenter
                                // UUID.
                                return ServiceNowProgramUtils.fetchVCGuid(custmerVcUuid, sdmSession, logger);
                            }
                        });
        return true;
    }

    @Override
    protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}", newObj.getVendorObject().getVendorId(), customerId, sdmTime);
        List<IEntity> resultEntityList = new ArrayList<>();
        GenericServiceNowEntity genericEntity = newObj.getVendorObject();
        try {
            ServiceNowEntity serviceNowEntity = getServiceNowEntity(newObj, customerId);
            ServiceNowVmwareVMEntity.Builder vmBuilder = ServiceNowVmwareVMEntity.newBuilder();
            // Fills the builder from the record's JSON text; malformed JSON throws and ends in the
            // catch below.
            JsonFormat.merge(genericEntity.getData(), vmBuilder);
            ServiceNowVmwareVMEntity vmEntity = vmBuilder.build();
            PropertyBag properties = new PropertyBag();
            Set<PropertyValue> propertyValues = new HashSet<>();
            propertyValues.add(new PropertyValue("vmInstanceUuid", vmEntity.getVmInstanceUuid()));
            propertyValues.add(new PropertyValue("vmObjectId", vmEntity.getVmObjectId()));
            propertyValues.add(new PropertyValue("vcInstanceUuid", vmEntity.getVcenterUuid()));
            properties.setPropertyValues(propertyValues);
            serviceNowEntity.setProperties(properties);
            // Without a vCenter UUID no cache key or VM guid can be formed, so the entity is
            // dropped and an empty list is returned.
            if(NullOrEmpty.isFalse(vmEntity.getVcenterUuid())) {
                // If the loader fails, get throws, and the catch below rethrows it.
                Optional<String> vcGuid = vcUUIDCache.get(ServiceNowProgramUtils.getVcCacheKey(customerId, vmEntity.getVcenterUuid()));
                if (vcGuid.isPresent()) {
                    String vmGuid = VMwareModelUtils.getObjectGuid(vmEntity.getVmObjectId(), vcGuid.get());
                    serviceNowEntity.addReferredVRNIEntity(ConfigStoreUtils.getOrCreateReference(configStore, customerId, vmGuid, ObjectType.VM, BaseCoreEntity.PropertyName._canonical.name()));
                } else {
                    logger.warn("VC is not present, hence can't store VM reference for {}", genericEntity.getVendorId());
                }
                // The entity is kept even when the vCenter guid is absent; it then carries its
                // properties but no VM reference.
                resultEntityList.add(serviceNowEntity);
            }
            else {
                logger.error("Vcenter UUID is not set by servicenow, hence can't store VM for {}", genericEntity.getVendorId());
            }
            return resultEntityList;
        } catch (Exception e) {
            logger.error("Error in storing ServiceNow VMware VM entity " + newObj.getVendorObject(), e);
            // Unchecked exceptions pass through unchanged, and checked ones are wrapped in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
    }
    /**
     * Reports a change as significant when the base class does, or when the property bag holding
     * the VM and vCenter identifiers changed.
     */
    @Override
    protected boolean isSignificantFieldChangeForAppCompute(Set<String> changedPaths) {
        if (super.isSignificantFieldChangeForAppCompute(changedPaths)) {
            return true;
        }
        if (changedPaths.contains(ServiceNowEntity.FieldsEnum.PROPERTIES.getFieldName())) {
            return true;
        }
        return false;
    }
}
