/*
 * Copies a vCenter host SCSI disk's vendor data into the stored HOST_SCSI_DISK data entity, as
 * hooks for BaseVcStoreConfigProgram. The data entity is fetched or created by object guid. A
 * reference named by the disk's MOR value is built, and display name, capacity, block size,
 * canonical name, device path, LUN type, vendor, model, queue depth and operational states are
 * copied onto the entity.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import avro.shaded.com.google.common.base.Throwables;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostScsiDisk;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScsiLunState;
import com.pelvanix.model.core.ScsiLunType;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.HostDisk;
import com.pelvanix.model.vmware.vcenter.ScsiLun;

import java.util.List;
import java.util.Set;

public class HostScsiDiskStoreProgram
    extends BaseVcStoreConfigProgram<com.pelvanix.model.vmware.vcenter.core.HostScsiDisk, HostScsiDisk> {

    /**
     * A disk whose device path is null or empty is logged and left unmapped, so its data entity
     * keeps whatever it held before.
     */
    @Override
    protected void doMap(com.pelvanix.model.vmware.vcenter.core.HostScsiDisk coreObj, int customerId,
                         List<SelfDescribingMessageDO> sdms) {
        HostDisk vendorObj = (HostDisk) coreObj.getVendorObject();
        com.pelvanix.model.vmware.vcenter.HostScsiDisk scsiLun = vendorObj.getDisk();
        String hostScsiDiskGuid = coreObj.getObjectGuid();
        HostScsiDisk scsiDisk = (HostScsiDisk) coreObj.getDataObject();
        if (NullOrEmpty.isTrue(scsiLun.getDevicePath(), true)) {
            logger.warn("For hostScsiDiskGuid: {}, device path is null or empty", hostScsiDiskGuid);
            return;
        }
        Reference scsiDiskRef = sessionUtils.
            createRefWithName(customerId, hostScsiDiskGuid, ObjectType.HOST_SCSI_DISK, vendorObj.getMor().getValue());
        scsiDiskRef.setObjectGuid(hostScsiDiskGuid);
        populateHostScsiDisk(scsiDisk, scsiDiskRef, scsiLun);
    }

    @Override
    protected HostScsiDisk getOrCreateDataEntityInstance(com.pelvanix.model.vmware.vcenter.core.HostScsiDisk newObj,
                                                                                                  int customerId) {
        // Keyed by the core object's guid; a failure is logged with that guid and rethrown
        // wrapped.
        try {
            return (HostScsiDisk) sessionUtils
                .getOrCreateObject(customerId, newObj.getObjectGuid(), ObjectType.HOST_SCSI_DISK,
                    BaseCoreEntity.PropertyName._canonical.name());
        } catch (Exception e) {
            logger.error("Failed to get or create host scsi disk. ObjectGuid: {}", newObj.getObjectGuid());
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected com.pelvanix.model.vmware.vcenter.core.HostScsiDisk createCoreEntityInstance() {
        com.pelvanix.model.vmware.vcenter.core.HostScsiDisk coreObj = new com.pelvanix.model.vmware.vcenter.core
            .HostScsiDisk();
        return coreObj;
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    private void populateHostScsiDisk(HostScsiDisk hostScsiDisk,
                                      Reference ref,
                                      ScsiLun scsiLun) {
        // The cast holds for doMap's call, which passes the disk taken from HostDisk.getDisk().
        com.pelvanix.model.vmware.vcenter.HostScsiDisk disk = (com.pelvanix.model.vmware.vcenter.HostScsiDisk) scsiLun;
        hostScsiDisk.setName(disk.getDisplayName());
        // Capacity is the block count times the block size; for example, 1000 blocks of 512 bytes
        // give 512000 bytes.
        hostScsiDisk.setCapacityInBytes(disk.getCapacity().getBlock() * disk.getCapacity().getBlockSize());
        hostScsiDisk.setBlockSizeInBytes(disk.getCapacity().getBlockSize());
        hostScsiDisk.setCanonicalName(disk.getCanonicalName());
        hostScsiDisk.setDevicePath(disk.getDevicePath());
        // Enum valueOf throws IllegalArgumentException when the LUN type string is not an exact
        // constant name. The same holds for each operational state below.
        hostScsiDisk.setScsiLunType(ScsiLunType.valueOf(scsiLun.getLunType()));
        hostScsiDisk.setVendor(scsiLun.getVendor());
        hostScsiDisk.setModel(scsiLun.getModel());
        hostScsiDisk.setQueueDepth(scsiLun.getQueueDepth());
        // A set collapses duplicate states reported by the LUN.
        Set<ScsiLunState> scsiLunStates = Sets.newHashSet();
        for (String state : scsiLun.getOperationalState()) {
            scsiLunStates.add(ScsiLunState.valueOf(state));
        }
        hostScsiDisk.setOperationalStates(scsiLunStates);
        // Gives the entity the same model key as the reference built in doMap.
        hostScsiDisk.setModelKey(ref.getModelKey());
        logger.info("populated SCSI Disk {}", ref.getObjectGuid());
    }
}
