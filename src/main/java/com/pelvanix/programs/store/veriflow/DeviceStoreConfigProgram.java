/*
 * Enriches device entities before they are stored. transform reads the Device from the incoming
 * entity, resolves its canonical model key (and the parent's key when parent info is present),
 * sets that key as the device ID, and writes the device back as the entity's payload.
 * updateCanonicalModel merges fields from the parsed device into the stored canonical entity for
 * CiscoL3SwitchDevice and PANDevice. transform always returns an empty list.
 */
package com.pelvanix.programs.store.veriflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.DeviceCompliance;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.pan.core.PANDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.ParentDeviceInfo;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class DeviceStoreConfigProgram extends GenericVeriflowStoreConfigProgram {

    @Override
    protected Reference getManagerRef(GenericVeriflowCoreEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected List<IEntity> transform(GenericVeriflowCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        try {
            // newObj's payload must hold a Device. This same object is later written back with the
            // new ID and parent key.
            Device device = newObj.getVfObject(Device.class);
            String entityId = device.getVendorId();
            String managerId = newObj.getVendorManagerId();
            // A null device key ends processing and leaves the payload untouched.
            ObjectType ot = ModelUtils.getPhysicalDeviceOT(ModelUtils.getDSType(sdmSourceId), entityId);
            ModelKey l3DeviceMK = VfConfigStoreUtils.getCanonicalDeviceModelKey(managerId, entityId, customerId, ot, configStore);
            if (l3DeviceMK == null) {
                logger.error("No model key found for device {} and object type {}", entityId, ot);
                return new ArrayList<>();
            }
            // Parent lookup is best effort: an unresolved parent is only logged at debug level.
            // ObjectType.forNumber returns null for a number with no enum value.
            if (null != device.getDetails().getParentDeviceInfo()) {
                ParentDeviceInfo parentDeviceInfo = device.getDetails().getParentDeviceInfo();
                String parentManagerId = parentDeviceInfo.getParentManagerId();
                String parentEntityId = parentDeviceInfo.getParentVendorId();
                ObjectType parentObjectType = ObjectType.forNumber(parentDeviceInfo.getParentObjectType());
                ModelKey parentModelKey = VfConfigStoreUtils.getCanonicalDeviceModelKey(parentManagerId, parentEntityId,
                        customerId, parentObjectType, configStore);
                if (null == parentModelKey) {
                    logger.debug("No model key found for parent details {} and object type {}", parentEntityId,
                            parentObjectType);
                } else {
                    // The key is written into the ParentDeviceInfo held by the device, so it
                    // reaches the payload serialized below.
                    parentDeviceInfo.setParentModelKey(parentModelKey.getKey());
                    logger.info("Parent model key is {} for deviceMk is {}", parentModelKey.getKey(),
                            l3DeviceMK.getKey());
                }
            }
            // The ID must be set before the device is serialized back into newObj so the payload
            // carries the model key string.
            DdmApi.setId(device, l3DeviceMK.toString());
            updateCanonicalModel(device, l3DeviceMK);
            newObj.setVendorObjectPayload(VfConfigStoreUtils.writeObjectAsString(device));
        } catch (ExecutionException | InterruptedException | IOException e) {
            logger.error("Error while create model Key", e);
        }
        return new ArrayList<>();
    }

    /**
     * Any failure, including a non-numeric timestamp, is logged and swallowed, so transform
     * carries on either way.
     */
    private void updateCanonicalModel(Device parsedDevice, ModelKey deviceMK) {
        try {
            // The parsed timestamp string, e.g. "12345", selects the canonical version to read.
            // The store call below uses that version's own timestamp instead.
            long timestamp = Long.parseLong(parsedDevice.getTimestamp());
            ObjectMapper objectMapper = new ObjectMapper();
            ConfigStore.ValueWithVersion<BaseDataEntity> deviceCanonical = ConfigStoreUtils
                    .retrieveCanonicalObjectWithTimeAsync(configStore, deviceMK, BaseDataEntity.class,
                            timestamp).get();

            // No stored canonical, or any other entity type, leaves the store unchanged.
            if (deviceCanonical != null && deviceCanonical.value instanceof CiscoL3SwitchDevice) {
                CiscoL3SwitchDevice physicalDeviceEntity = (CiscoL3SwitchDevice) deviceCanonical.value;
                // The model is filled in only when the stored one is empty, so an existing model
                // is never overwritten.
                if (NullOrEmpty.isTrue(physicalDeviceEntity.getModel())
                        && NullOrEmpty.isFalse(parsedDevice.getModel())) {
                    physicalDeviceEntity.setModel(parsedDevice.getModel());
                }
                // stpRoot holds a JSON string array, e.g. ["a","b","a"] becomes the set {a, b}. An
                // empty value clears the stored roots.
                if (NullOrEmpty.isFalse(parsedDevice.getStpRoot())) {
                    String[] stpRoots = objectMapper.readValue(parsedDevice.getStpRoot(), String[].class);
                    Set<String> stpRootSet = new HashSet<>();
                    Collections.addAll(stpRootSet, stpRoots);
                    physicalDeviceEntity.setStpRoots(stpRootSet);
                } else {
                    physicalDeviceEntity.setStpRoots(new HashSet<>());
                }
                // These two fields are copied even when the parsed values are null.
                physicalDeviceEntity.setStpPathcostMethod(parsedDevice.getStpPathcostMethod());
                physicalDeviceEntity.setSystemMacAddress(parsedDevice.getSystemMacAddress());
                // A compliance object is created on demand; a null parsed compliance ends the
                // update in the catch below.
                if (physicalDeviceEntity.getDeviceCompliance() == null) {
                    physicalDeviceEntity.setDeviceCompliance(new DeviceCompliance());
                }
                physicalDeviceEntity.getDeviceCompliance()
                        .setAccountsNotPasswordProtected(parsedDevice.getCompliance().getAccountsNotPasswordProtected());
                physicalDeviceEntity.getDeviceCompliance().setAccountPasswordsVisibleInPlainText(
                        parsedDevice.getCompliance().getAccountPasswordsVisibleInPlainText());
                physicalDeviceEntity.getDeviceCompliance()
                        .setDefaultPasswordUsed(parsedDevice.getCompliance().isDefaultPasswordUsed());
                physicalDeviceEntity.getDeviceCompliance()
                        .setVtyPortsNotProtected(parsedDevice.getCompliance().getVtyPortsNotProtected());
                physicalDeviceEntity.getDeviceCompliance()
                        .setConsolePortsNotProtected(parsedDevice.getCompliance().getConsolePortsNotProtected());
                physicalDeviceEntity.getDeviceCompliance()
                        .setAuxiliaryPortsNotProtected(parsedDevice.getCompliance().getAuxiliaryPortsNotProtected());

                ConfigStoreUtils.store(deviceMK.getCustomerId(), configStore, physicalDeviceEntity,
                        BaseCoreEntity.PropertyName._canonical.name(), deviceCanonical.timestamp, true, changeEventQueue);
            } else if (deviceCanonical != null && deviceCanonical.value instanceof PANDevice) {
                // PAN devices take only the compliance flags; their model, spanning-tree and MAC
                // fields stay as stored.
                PANDevice physicalDeviceEntity = (PANDevice) deviceCanonical.value;
                if (physicalDeviceEntity.getDeviceCompliance() == null) {
                    physicalDeviceEntity.setDeviceCompliance(new DeviceCompliance());
                }
                physicalDeviceEntity.getDeviceCompliance()
                        .setAccountsNotPasswordProtected(parsedDevice.getCompliance().getAccountsNotPasswordProtected());
                physicalDeviceEntity.getDeviceCompliance().setAccountPasswordsVisibleInPlainText(
                        parsedDevice.getCompliance().getAccountPasswordsVisibleInPlainText());
                physicalDeviceEntity.getDeviceCompliance()
                        .setDefaultPasswordUsed(parsedDevice.getCompliance().isDefaultPasswordUsed());
                physicalDeviceEntity.getDeviceCompliance()
                        .setVtyPortsNotProtected(parsedDevice.getCompliance().getVtyPortsNotProtected());
                physicalDeviceEntity.getDeviceCompliance()
                        .setConsolePortsNotProtected(parsedDevice.getCompliance().getConsolePortsNotProtected());
                physicalDeviceEntity.getDeviceCompliance()
                        .setAuxiliaryPortsNotProtected(parsedDevice.getCompliance().getAuxiliaryPortsNotProtected());

                ConfigStoreUtils.store(deviceMK.getCustomerId(), configStore, physicalDeviceEntity,
                        BaseCoreEntity.PropertyName._canonical.name(), deviceCanonical.timestamp, true, changeEventQueue);
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Error in updating the canonical model.");
        }
    }

}
