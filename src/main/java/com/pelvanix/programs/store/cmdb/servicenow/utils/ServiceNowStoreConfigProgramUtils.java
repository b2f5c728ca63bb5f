package com.pelvanix.programs.store.cmdb.servicenow.utils;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Lookups of canonical ServiceNow entities and IP guids shared by the ServiceNow store programs.
 */
public class ServiceNowStoreConfigProgramUtils {

    /**
     * The IP guid is scoped to the customer's default layer-3 domain. The same address therefore
     * maps to one guid per customer.
     */
    public static String getIpEntityGuid(int customerId, IpAddress ipAddress,  ConfigStore configStore) {
        return GuidUtils.getIPEntityGuid(ipAddress.getIpAddress(), IPAddressType.valueOf(ipAddress.getIpAddressType()),
                Layer3DomainHelper.getInstance(configStore).getDefaultDomain(customerId).getObjectId());
    }


    /**
     * Looks up the canonical ServiceNow entity for the guid at the given time.
     * Returns the entity (or null) with its stored timestamp, or the given time if nothing was found.
     */
    public static Pair<ServiceNowEntity, Long> getCanonicalObjectByGuidWithTime(String entityGuid,
            int customerId, ConfigStore configStore, long storeTime) throws ExecutionException, InterruptedException {

        ServiceNowEntity serviceNowEntity = null;
        ListenableFuture<Long> future = configStore.getObjectId(customerId, entityGuid);
        // A null object id means the guid is not in the config store. The result is then (null,
        // storeTime) with the input time unchanged.
        if (future.get() != null) {
            long obejctId = future.get();
            // The object type is resolved from a fixed type name, so any guid passed here is read
            // as a ServiceNowEntity.
            ModelKey modelKey = ModelKey.create(customerId,
                    ModelObjectMapper.mapObjectType("com.pelvanix.model.core.ServiceNowEntity.config"),
                    obejctId);
            ConfigStore.ValueWithVersion<ServiceNowEntity> entity = ConfigStoreUtils.retrieveObjectWithTime(configStore, modelKey,
                    BaseCoreEntity.PropertyName._canonical.name(), ServiceNowEntity.class, storeTime).get();
            if (entity != null && entity.value != null) {
                // The returned time becomes the stored version's timestamp only when a value
                // exists. Callers can compare it with the requested time to see which version they
                // got.
                storeTime = entity.timestamp;
                serviceNowEntity = entity.value;
            }
        }
        return Pair.of(serviceNowEntity, storeTime);
    }

    /**
     * Looks up the canonical ServiceNow entity for the model key at the given time.
     * Returns the entity (or null) with its stored timestamp, or the given time if nothing was found.
     */
    public static Pair<ServiceNowEntity, Long> getCanonicalObjectByModelKeyWithTime(ModelKey entityMk,
            ConfigStore configStore, long storeTime) throws ExecutionException, InterruptedException {

        ServiceNowEntity serviceNowEntity = null;
        // Same as the guid lookup but with the key already known, which skips the object-id round
        // trip.
        ConfigStore.ValueWithVersion<ServiceNowEntity> entity = ConfigStoreUtils.retrieveObjectWithTime(configStore, entityMk,
                BaseCoreEntity.PropertyName._canonical.name(), ServiceNowEntity.class, storeTime).get();
        if (entity != null && entity.value != null) {
            storeTime = entity.timestamp;
            serviceNowEntity = entity.value;
        }
        return Pair.of(serviceNowEntity, storeTime);
    }
}
