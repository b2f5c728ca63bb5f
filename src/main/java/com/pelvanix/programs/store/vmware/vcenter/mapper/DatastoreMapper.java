/*
 * Maps a vCenter datastore, held as a VcDatastore's vendor object, onto the core Datastore data
 * object. doMap first resets the VM set. mapDatastoreSummary then sets the name, accessibility,
 * URL and file-system type, and by that type attaches either VMFS disk details or NFS/CIFS NAS
 * details. After that, mapHosts records the mounting hosts and a loop adds the VM references.
 * Host, VM and disk references are customer-scoped References that sessionUtils builds from a guid
 * of the managed-object id and the vendor manager id, each named with its raw id. Failures while
 * building disk details are only logged, while host and VM failures are rethrown, with checked
 * exceptions wrapped.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.DiskDatastoreInfo;
import com.pelvanix.model.core.DiskExtentInfo;
import com.pelvanix.model.core.FileSystemType;
import com.pelvanix.model.core.NasDatastoreInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.Datastore;
import com.pelvanix.model.vmware.vcenter.DatastoreHostMount;
import com.pelvanix.model.vmware.vcenter.DatastoreSummary;
import com.pelvanix.model.vmware.vcenter.HostScsiDiskPartition;
import com.pelvanix.model.vmware.vcenter.HostVmfsVolume;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.VmfsDatastoreInfo;
import com.pelvanix.model.vmware.vcenter.core.VcDatastore;
import com.pelvanix.storage.session.ISession;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatastoreMapper extends VcObjectMapper<VcDatastore> {

    /**
     * Hides the inherited logger, so log lines from this class are attributed to DatastoreMapper.
     */
    private static final Logger logger = LoggerFactory.getLogger(DatastoreMapper.class);
    
    public DatastoreMapper(
            VcDatastore coreObj,
            ISession session,
            int customerId,
            boolean dumpMemory,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, dumpMemory, executor);
    }

    /**
     * mapDatastoreSummary runs outside any try here. A RuntimeException from it, such as the one
     * thrown for a NAS datastore with no remote host, leaves doMap directly, before hosts or VMs
     * are mapped.
     */
    public void doMap() {

        logger.debug("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        Datastore vendorObj = (Datastore) coreObj.getVendorObject();
        com.pelvanix.model.core.Datastore dataObj = (com.pelvanix.model.core.Datastore) coreObj.getDataObject();

        // Starting from an empty set means only the VMs added below are recorded for this mapping.
        dataObj.setVms(Sets.newHashSet());
        mapDatastoreSummary();
        mapHosts();
        try {
            // emptyIfNull lets a datastore whose VM list is null map to no VMs. Each reference is
            // named with the raw managed-object id rather than the guid.
            for (ManagedObjectReference mref : CollectionUtils.emptyIfNull(vendorObj.getVm())) {
                String guid = VMwareModelUtils.getObjectGuid(mref.getValue(), vendorObj.getManagerId());
                logger.debug("Adding vm {} to datastore {}", guid, dataObj.getName());
                dataObj.addVm(sessionUtils.createRefWithName(customerId, guid, ObjectType.VM, mref.getValue()));
            }
        } catch (Exception e) {
            // Runtime exceptions pass through untouched, and checked ones are wrapped with the
            // datastore guid.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing Datastore [%s] Error [%s] ", dataObj.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }
        logger.info("Mapped Datastore {} : {}", dataObj.getName(), dataObj);
    }

    /**
     * Each host mount's key is the host's managed-object reference. The set is assigned only after
     * the loop, so a failure mid-loop leaves the data object's hosts as they were.
     */
    private void mapHosts() {
        Datastore vendorObj = (Datastore) coreObj.getVendorObject();
        com.pelvanix.model.core.Datastore dataObj = (com.pelvanix.model.core.Datastore) coreObj.getDataObject();
        try {

            Set<Reference> hostSet = Sets.newHashSet();
            for (DatastoreHostMount dhm : CollectionUtils.emptyIfNull(vendorObj.getHost())) {
                String guid = VMwareModelUtils.getObjectGuid(dhm.getKey().getValue(), vendorObj.getManagerId());
                logger.debug("Adding host {} to datastore {}", dhm.getKey().getValue(), vendorObj.getName());
                hostSet.add(sessionUtils.createRefWithName(customerId, guid, ObjectType.HOST, dhm.getKey().getValue()));
            }
            dataObj.setHosts(hostSet);
        } catch (Exception ex) {
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            String message = String.format("Error in processing Datastore [%s] Error [%s] ", dataObj.getObjectGuid(), ex.getMessage());
            throw new RuntimeException(message, ex);
        }
    }

    private void mapDatastoreSummary() {
        Datastore vendorObj = (Datastore) coreObj.getVendorObject();
        com.pelvanix.model.core.Datastore dataObj = (com.pelvanix.model.core.Datastore) coreObj.getDataObject();

        logger.debug("Got datastore {} host {}: {}", vendorObj.getName(), vendorObj.getHost(), vendorObj);

        dataObj.setName(vendorObj.getName());
        dataObj.setAssetIdentifier(vendorObj.getName());

        // The name and asset identifier are set regardless. Everything below needs the summary,
        // and without it only a warning is logged.
        DatastoreSummary summary = vendorObj.getSummary();
        if (summary != null) {
            dataObj.setAccessible(summary.isAccessible());
            dataObj.setUrl(vendorObj.getSummary().getUrl());

            logger.info("Trying file system type {} for datastore {}", summary.getType(), vendorObj.getName());

            // Matching ignores case, so "VMFS" and "vmfs" both give VMFS, and any string not in
            // this list maps to UNKNOWN_FILE_SYSTEM_TYPE.
            String vendorFsType = summary.getType();
            FileSystemType fsType;
            if (vendorFsType.equalsIgnoreCase("vmfs")) {
                fsType = FileSystemType.VMFS;
            } else if (vendorFsType.equalsIgnoreCase("nfs")) {
                fsType = FileSystemType.NFS;
            } else if (vendorFsType.equalsIgnoreCase("vsan")) {
                fsType = FileSystemType.VSAN;
            } else if (vendorFsType.equalsIgnoreCase("cifs")) {
                fsType = FileSystemType.CIFS;
            } else if (vendorFsType.equalsIgnoreCase("vfat")) {
                fsType = FileSystemType.VFAT;
            } else {
                fsType = FileSystemType.UNKNOWN_FILE_SYSTEM_TYPE;
            }
            dataObj.setFsType(fsType);

            logger.debug("Got datastore filesystem type {}", summary.getType());
            // Only VMFS gets disk details, and only NFS or CIFS get NAS details. VSAN, VFAT and
            // unknown types all reach the default branch, which logs at error level and attaches
            // nothing.
            switch (fsType) {
                case VMFS:
                    DiskDatastoreInfo diskDatastoreInfo = buildDiskDatstoreInfo(vendorObj);
                    dataObj.setDiskDatastoreInfo(diskDatastoreInfo);
                    break;
                case NFS: // fallthrough
                case CIFS:
                    NasDatastoreInfo nasDatastoreInfo = buildNasDatastoreInfo(vendorObj);
                    dataObj.setNasDatastoreInfo(nasDatastoreInfo);
                    break;
                default:
                    logger.error("Unknown file system type for datastore {}. Setting fsType to UNKNOWN", summary.getType());
                    break;
            }

            try {
                // Blocks until the config store answers. The id is only logged, and an interrupt
                // or failure is logged rather than thrown; an interrupt also restores the flag.
                long id = session.getConfigStore().getOrCreateObjectId(customerId, coreObj.getObjectGuid()).get();
                logger.debug("Received datastore with id {} guid {} cid {}", id, coreObj.getObjectGuid(), customerId);
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.error("Exception when trying to associate object {} type {} with guid {}",
                        coreObj.getObjectGuid(), coreObj.getEntityType(), summary.getUrl(), e);
            }
        } else {
            logger.warn("Summary not available {}", dataObj.getObjectGuid());
        }
    }

    /**
     * Assumes the vendor info is the vendor NasDatastoreInfo type, otherwise the cast throws. With
     * no NAS volume it returns an empty info. With neither a remote host nor remote host names, it
     * throws a RuntimeException that carries both null values.
     */
    private NasDatastoreInfo buildNasDatastoreInfo(Datastore vendorObj) {
        NasDatastoreInfo datastoreInfo = new NasDatastoreInfo();
        com.pelvanix.model.vmware.vcenter.NasDatastoreInfo nasInfo =
                (com.pelvanix.model.vmware.vcenter.NasDatastoreInfo) vendorObj.getInfo();
        if (nasInfo.getNas() == null) {
            logger.error("Unable to find VMFS datastore information for {}", nasInfo);
            return datastoreInfo;
        }
        logger.debug("RemoteHostNames {}, RemoteHost {}", nasInfo.getNas().getRemoteHostNames(), nasInfo.getNas().getRemoteHost());
        if(nasInfo.getNas().getRemoteHost()==null && nasInfo.getNas().getRemoteHostNames()==null) {
            throw new RuntimeException("RemoteHost: "+ nasInfo.getNas().getRemoteHost() +  " RemoteHostNames: "+
                    nasInfo.getNas().getRemoteHostNames());
        }
        // Host names are added before the single remote host, so names [a, b] and host c are added
        // in the order a, b, c.
        if (nasInfo.getNas().getRemoteHostNames() != null) {
            for (String remoteHostName : CollectionUtils.emptyIfNull(nasInfo.getNas().getRemoteHostNames())) {
                logger.debug("Adding remoteHostName {}", remoteHostName);
                datastoreInfo.addRemoteHostname(remoteHostName);
            }
        }
        if(nasInfo.getNas().getRemoteHost() != null) {
            String remoteHostName = nasInfo.getNas().getRemoteHost();
            logger.debug("Adding remoteHostName {}", remoteHostName);
            datastoreInfo.addRemoteHostname(remoteHostName);
        }

        logger.debug("Setting remoteHostPath {}", nasInfo.getNas().getRemotePath());
        // The remote path is copied as given, null included.
        datastoreInfo.setRemotePath(nasInfo.getNas().getRemotePath());
        return datastoreInfo;
    }

    /**
     * Assumes the vendor info is a VmfsDatastoreInfo. Missing info or a missing VMFS volume
     * returns an empty info. Any exception after that is logged, and the partly filled info is
     * returned rather than thrown.
     */
    private DiskDatastoreInfo buildDiskDatstoreInfo(Datastore vendorObj) {
        DiskDatastoreInfo datastoreInfo = new DiskDatastoreInfo();
        VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) vendorObj.getInfo();
        if (vmfsInfo == null || vmfsInfo.getVmfs() == null) {
            logger.error("Unable to find VMFS datastore information for {}", vendorObj.getName());
            return datastoreInfo;
        }
        HostVmfsVolume vmfs = vmfsInfo.getVmfs();

        try {
            // The block size in MB is scaled in double arithmetic and then truncated to int: 1 MB
            // gives 1048576 bytes, and 8 MB gives 8388608.
            logger.debug("Setting block size (bytes) {}", vmfs.getBlockSizeMb() * (1024.0 * 1024));
            datastoreInfo.setBlockSizeInBytes((int) (vmfs.getBlockSizeMb() * (1024.0 * 1024)));

            for (HostScsiDiskPartition extent : CollectionUtils.emptyIfNull(vmfs.getExtent())) {
                DiskExtentInfo diskExtentInfo = new DiskExtentInfo();
                diskExtentInfo.setDiskName(extent.getDiskName());
                diskExtentInfo.setPartitionNum(extent.getPartition());

                String diskName = extent.getDiskName();

                // With no host list the extent is built but never added, so the datastore ends up
                // without that partition.
                if (vendorObj.getHost() == null) {
                    logger.error("Unable to find host information for datastore {} manager {}",
                            vendorObj.getMor().getValue(), vendorObj.getManagerId());
                } else {

                    // With exactly one host and a local disk name, qualify the disk name with that host.

                    if (vendorObj.getHost().size() == 1 && CommonUtils.isLocalDiskName(extent.getDiskName())) {
                        DatastoreHostMount dhm = vendorObj.getHost().iterator().next();
                        // A single mount that lacks a key or a key value skips this extent through
                        // continue, so the extent is not added either.
                        if (dhm == null || dhm.getKey() == null || dhm.getKey().getValue() == null) {
                            logger.error("Unable to find DatastoreHostMount for datastore {} manager {} hosts {}",
                                    vendorObj.getMor().getValue(), vendorObj.getManagerId(), vendorObj.getHost());
                            continue;
                        }
                        String hostMOR = dhm.getKey().getValue();
                        logger.debug("Getting host {} for disk {}", hostMOR, extent.getDiskName());
                        diskName = VMwareModelUtils.getLocalDiskName(extent.getDiskName(), hostMOR);
                    }

                    // The disk guid comes from the disk name, which may be host-qualified, and the
                    // manager id. A null reference leaves the extent without a SCSI disk link, but
                    // the extent is still added.
                    Reference diskRef = getDiskReference(diskName, vendorObj.getManagerId());
                    if (diskRef != null) {
                        logger.debug("Setting ref {} for diskExtent {}", diskRef, diskExtentInfo);
                        diskExtentInfo.setScsiDisk(diskRef);
                    }

                    logger.info("Adding extent {} to datastore {}", diskExtentInfo, vendorObj.getName());
                    datastoreInfo.addDiskParitition(diskExtentInfo);
                }
            }

            // Each optional flag is copied only when present, so for a null the setter is never
            // called.
            if (vmfs.isLocal() != null) {
                logger.debug("Setting isLocal {}", vmfs.isLocal());
                datastoreInfo.setLocal(vmfs.isLocal());
            }

            if (vmfs.getUuid() != null) {
                logger.debug("Setting uuid {}", vmfs.getUuid());
                datastoreInfo.setUuid(vmfs.getUuid());
            }

            if (vmfs.isSsd() != null) {
                logger.debug("Setting isSsd {}", vmfs.isSsd());
                datastoreInfo.setSsd(vmfs.isSsd());
            }

            String fsType = vmfs.getType();
            logger.debug("Setting fsType: {}", fsType);

            // The version is appended with a hyphen: type VMFS and version 6 give "VMFS-6".
            // Without a version, only the type is stored.
            String fsVer = vmfs.getVersion();
            if (fsVer != null) {
                fsType = fsType + "-" + fsVer;
            }
            logger.debug("Setting version {}", fsType);
            datastoreInfo.setVersionInfo(fsType);

        } catch (Exception ex) {
            logger.error("Exception processing disk datastore {}", datastoreInfo, ex);
        }
        return datastoreInfo;
    }

    /**
     * Builds a HOST_SCSI_DISK reference named with the disk name, using the same guid scheme as
     * hosts and VMs.
     */
    private Reference getDiskReference(String diskName, String managerId) {
        String diskGuid = VMwareModelUtils.getObjectGuid(diskName, managerId);
        return sessionUtils.createRefWithName(customerId, diskGuid, ObjectType.HOST_SCSI_DISK, diskName);
    }
}
