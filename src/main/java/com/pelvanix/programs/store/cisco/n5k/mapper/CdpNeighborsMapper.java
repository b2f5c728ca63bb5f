/*
 * Refreshes the CDP neighbor set stored on an N5K device from the vendor object's raw CDP text. It
 * finds the device by the L3 switch GUID derived from the manager id, and returns without changes
 * if the device is absent. It parses the text, compares the result with the stored set and stores
 * the device only when they differ. Runtime exceptions pass through, and other exceptions are
 * wrapped in a RuntimeException with a logged message.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.util.Objects;
import java.util.Set;

public class CdpNeighborsMapper extends CiscoN5KEntityMapper<N5KEntity>{

    public CdpNeighborsMapper(N5KEntity coreObj, ISession session,
                              int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
                coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());
        try {
            // Raw CDP text goes straight to the parser; the isEmpty helper is not applied here.
            String content = coreObj.getVendorObject().getEntityData();
            String deviceGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());
            logger.info("Fetching N5K Device {} CDP {}", deviceGuid, coreObj.getObjectGuid());
            // get() waits for the session lookup to complete.
            CiscoN5KDevice device = (CiscoN5KDevice)sessionUtils.get(customerId, 
                    deviceGuid, ObjectType.CISCO_N5K_DEVICE,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (device == null) {
                logger.info("Cisco N5K Device not already present {} - cannot update neighbor info ", coreObj.getObjectGuid());
                return;
            }
            // Copying into a HashSet drops duplicate neighbors, and Set equality then ignores
            // order.
            Set <DeviceNeighborInfo> neighbors = Sets.newHashSet(CiscoUtils.processCdpNeighbors(content));
            Set <DeviceNeighborInfo> oldNeighbors = device.getNeighbors();
            // Objects.equals also covers a null stored set: null against a parsed set counts as a
            // change and triggers a store.
            if (!Objects.equals(neighbors, oldNeighbors)) {
                device.setNeighbors(neighbors);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                        device, debugContext);
            } else {
                logger.info("No change in neighbor info for {}", device.getModelKey());
            }
        } catch (Exception e) {
            // Unchecked exceptions are rethrown unchanged; only checked ones, such as those from
            // the lookup's get(), reach the wrapping below.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }    

}
