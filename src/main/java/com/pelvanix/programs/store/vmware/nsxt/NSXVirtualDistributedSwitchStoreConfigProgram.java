/*
 * Builds an NSXVirtualDistributedSwitch from NSX-T entity data that holds a Base64-encoded
 * NVDSInfo protobuf. The switch guid comes from the vendor id and the manager's hostname, and the
 * switch is fetched or created under that guid. Manager, name, vendor id and mode are then set.
 * The result list holds just that switch.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NVDSInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXVirtualDistributedSwitch;
import com.pelvanix.model.vmware.nsxt.core.NVDSMode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * NSX Virtual Distributed Switch Discovery program
 */
public class NSXVirtualDistributedSwitchStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);

        try {
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());

            Reference managerRef = getManagerRef(newObj, customerId);
            // The entity data is Base64-decoded before protobuf parsing; invalid Base64 or
            // protobuf bytes throw and are rethrown below.
            NVDSInfo nvdsInfo = NVDSInfo.parseFrom(Base64.getDecoder().decode(nsxtEntity.getEntityData().getBytes()));

            String nvdsGuid = NSXTGuidCreator.createGuid(ObjectType.NVDS, nvdsInfo.getVendorId(), managerId);
            NSXVirtualDistributedSwitch distributedSwitch = sessionUtils.getOrCreateObject(customerId, nvdsGuid, ObjectType.NVDS, BaseCoreEntity.PropertyName._canonical.name());
            distributedSwitch.setManager(managerRef);
            distributedSwitch.setName(nvdsInfo.getName());
            distributedSwitch.setVendorId(nvdsInfo.getVendorId());
            String mode = nvdsInfo.getMode();
            // A null or empty mode clears the mode; any other value is mapped through
            // NVDSMode.getMode.
            if (NullOrEmpty.isTrue(mode)) {
                distributedSwitch.setMode(null);
            } else {
                distributedSwitch.setMode(NVDSMode.getMode(mode));
            }

            ret.add(distributedSwitch);
        } catch (Exception e) {
            // Checked exceptions are wrapped in a RuntimeException, and unchecked ones pass
            // through unchanged.
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
