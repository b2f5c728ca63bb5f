/*
 * Handles catalog entities by decoding the Base64 vendor payload into a GenericVeriflowCatalog and
 * writing a collection-timestamp marker for the device it names. The marker is skipped when the
 * device has no canonical model key or is marked deleted. transform drives storeDeviceMarker and
 * always returns an empty list, so the marker write is its only effect. The code relies on the
 * inherited sdmSourceId, configStore, currentTime and logger fields.
 */
package com.pelvanix.programs.store.veriflow;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity;
import com.pelvanix.model.veriflow.serialization.GenericVeriflowCatalog;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;

public class CatalogStoreProgram extends GenericVeriflowStoreConfigProgram {

    @Override
    protected Reference getManagerRef(GenericVeriflowCoreEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected List<IEntity> transform(GenericVeriflowCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        try {
            // Both the payload and the manager ID are required; if either is null, the entity is
            // skipped without any log entry.
            if (newObj.getVendorObjectPayload() != null && newObj.getVendorManagerId() != null) {
                byte[] payloadBytes = Base64.decodeBase64(newObj.getVendorObjectPayload());
                GenericVeriflowCatalog genericVeriflowCatalog = GenericVeriflowCatalog.parseFrom(payloadBytes);
                storeDeviceMarker(genericVeriflowCatalog, customerId, newObj.getVendorManagerId());
            }
        } catch (InvalidProtocolBufferException | ExecutionException |
                InterruptedException e) {
            // Parse and store failures are logged and swallowed, so one bad catalog does not stop
            // the caller. An interrupt is re-flagged on the thread so code further up can still
            // see it.
            CommonUtils.logException(logger, e, "Error storing the catalog object: ");
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return new ArrayList<>();
    }

    private void storeDeviceMarker(GenericVeriflowCatalog catalog, int customerId, String managerId) throws
            ExecutionException, InterruptedException {
        long timestamp = catalog.getTimestamp();
        // The object type is derived from the data source type of sdmSourceId together with the
        // catalog's device ID, and it selects which canonical device key is looked up.
        ObjectType ot = ModelUtils.getPhysicalDeviceOT(ModelUtils.getDSType(sdmSourceId), catalog.getDeviceId());
        ModelKey mk = VfConfigStoreUtils.getCanonicalDeviceModelKey(managerId, catalog.getDeviceId(), customerId, ot,
                configStore);
        if (mk == null) {
            logger.error("No modelkey found for device catalog {} and object type {}", catalog.getDeviceId(), ot);
            return;
        }
        // Blocks on the deletion check for the _canonical property at the current clock time;
        // getKey() of the result decides whether to skip.
        if (ConfigStoreUtils.isDeleted(configStore, mk, BaseCoreEntity.PropertyName._canonical.name(),
                Clock.instance().getCurrentTimeMillis()).get().getKey()) {
            logger.info("Do not store marker as device mk {} is deleted..", mk);
            return;
        }
        // The catalog's own timestamp is stored as a decimal string, for example 12345 becomes
        // "12345", while currentTime is passed alongside it.
        ConfigStoreUtils.storeDeviceMarker(configStore, mk, String.valueOf(timestamp), currentTime);
        logger.info("Marker Stored. ModelKey={}, Collection Timestamp={}, ManagerId={}", mk, timestamp, managerId);
    }
}
