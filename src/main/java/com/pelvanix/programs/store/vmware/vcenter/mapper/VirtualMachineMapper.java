/*
 * Turns one vendor-side virtual machine record into the core VirtualMachineData of the mapped
 * entity, and stores the disk, snapshot and datastore-link entities it finds along the way. doMap
 * may skip PKS-managed machines; otherwise it sets identity and keys, then runs the runtime,
 * hardware, OS, network, host, datacenter, resource-pool and allocation mappers on the calling
 * thread. Next it submits vnic, datastore, agent, snapshot, disk and tag work to the executor and
 * waits for all of it. Those tasks share dataObj, so most of its setters run inside synchronized
 * (dataObj) blocks, and inventory-change messages are appended to the shared sdms list.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.codahale.metrics.Counter;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.core.AgentConfigStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.DeltaDiskFormat;
import com.pelvanix.model.core.DiskMode;
import com.pelvanix.model.core.DnsConfig;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteConfig;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpRouteTable;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ResourceAllocation;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.VirtualDiskBackingInfo;
import com.pelvanix.model.core.VirtualDiskSharing;
import com.pelvanix.model.core.VirtualMachineConnectionState;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.VirtualMachineDatastoreLink;
import com.pelvanix.model.core.VirtualMachineSnapshot;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AgentInfo;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.CustomFieldStringValue;
import com.pelvanix.model.vmware.vcenter.GuestInfo;
import com.pelvanix.model.vmware.vcenter.GuestStackInfo;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReferenceWithName;
import com.pelvanix.model.vmware.vcenter.NetDnsConfigInfo;
import com.pelvanix.model.vmware.vcenter.NetIpRouteConfigInfoIpRoute;
import com.pelvanix.model.vmware.vcenter.ResourceAllocationInfo;
import com.pelvanix.model.vmware.vcenter.TagData;
import com.pelvanix.model.vmware.vcenter.VirtualDevice;
import com.pelvanix.model.vmware.vcenter.VirtualDeviceBackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDeviceFileBackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDisk;
import com.pelvanix.model.vmware.vcenter.VirtualDiskFlatVer1BackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDiskFlatVer2BackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDiskSeSparseBackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDiskSparseVer1BackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDiskSparseVer2BackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualIDEController;
import com.pelvanix.model.vmware.vcenter.VirtualMachineConfigInfo;
import com.pelvanix.model.vmware.vcenter.VirtualMachineFileLayoutExDiskLayout;
import com.pelvanix.model.vmware.vcenter.VirtualMachineFileLayoutExDiskUnit;
import com.pelvanix.model.vmware.vcenter.VirtualMachineFileLayoutExFileInfo;
import com.pelvanix.model.vmware.vcenter.VirtualMachineFileLayoutExSnapshotLayout;
import com.pelvanix.model.vmware.vcenter.VirtualMachineRuntimeInfo;
import com.pelvanix.model.vmware.vcenter.VirtualMachineSnapshotTree;
import com.pelvanix.model.vmware.vcenter.VirtualMachineSummary;
import com.pelvanix.model.vmware.vcenter.VirtualSCSIController;
import com.pelvanix.model.vmware.vcenter.core.BaseVcEntity;
import com.pelvanix.model.vmware.vcenter.core.VirtualMachine;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.vcenter.mapper.util.VMNetworkMappingUtils;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class VirtualMachineMapper extends VcObjectMapper<VirtualMachine> {
    /**
     * Metric names are built from this class plus a suffix, so every mapper instance reports under
     * the same three names.
     */
    private static final String VM_PRIMARY_IP_TOGGLE = PelvanixMetrics.createMetricName(VirtualMachineMapper.class, "vmPrimaryIpToggle");
    private static final String VM_ROUTE_TABLE_TOGGLE = PelvanixMetrics.createMetricName(VirtualMachineMapper.class, "vmRouteTableToggle");
    private static final String VM_LINK_LOCAL_TOGGLE = PelvanixMetrics.createMetricName(VirtualMachineMapper.class, "vmLinkLocalToggle");

    /**
     * Static counters, shared by every mapper instance and thread; they are only incremented,
     * through incrementNetworkToggleMetricIfApplicable, when an incoming value toggles against the
     * stored one.
     */
    private static final Counter vmPrimaryIPToggleCounter = PelvanixMetrics.counter(VM_PRIMARY_IP_TOGGLE, PelvanixMetrics.DD_REPORTER);
    private static final Counter vmRouteTableToggleCounter = PelvanixMetrics.counter(VM_ROUTE_TABLE_TOGGLE, PelvanixMetrics.DD_REPORTER);
    private static final Counter vmPrimaryIpToggleToLinkLocalCounter = PelvanixMetrics.counter(VM_LINK_LOCAL_TOGGLE, PelvanixMetrics.DD_REPORTER);

    /**
     * Records the VM's identity associations: one keyed by the vendor manager id and one keyed by
     * the fixed "VM_MANAGER" label.
     */
    private final IEntityAssociationService iIdEntityAssociateService;
    /**
     * List owned by the caller; mapHost and mapVirtualDisks append self-describing messages to it,
     * and the same list is passed to vnicStoreService.map on an executor thread.
     */
    private final List<SelfDescribingMessageDO> sdms;
    private final VnicStoreService vnicStoreService;
    private final com.pelvanix.storage.session.InventoryUtils inventoryUtils;
    /**
     * Filled by loadTagOtherNamesInclusionExclusionFromConfig at the start of each mapping;
     * entries are tag category names (this field) or custom attribute key names (the next) whose
     * values are left out of the generic tags.
     */
    private Set<String> tagsSkipListVcCustomValues;
    private Set<String> tagsSkipListVcTags;
    /**
     * Tag keys whose values become other names; set only when the name-tags policy is not "*", and
     * read only while allowAllTagsInOtherNames is false.
     */
    private List<String> nameTagsList;
    private boolean allowAllTagsInOtherNames;
    /**
     * When true, a powered-on VM keeps its stored primary IP and route table instead of taking an
     * empty, or newly link-local, incoming value.
     */
    private final boolean ignoreNetworkToggle;
    /**
     * Read once from coreObj at construction; dataObj is the object every mapper writes into, and
     * vendorObj is only read.
     */
    private final VirtualMachineData dataObj;
    private final com.pelvanix.model.vmware.vcenter.VirtualMachine vendorObj;

    /**
     * Guava predicate that is true for routes to broadcast, link-local, multicast or self
     * addresses; mapRoutes negates it so such routes never reach the route table. A null route
     * fails checkNotNull with a NullPointerException.
     */
    private final Predicate<NetIpRouteConfigInfoIpRoute> skipRoute = route -> {
        Preconditions.checkNotNull(route, "route for predicate empty");
        IpAddress address = IpAddress.create(route.getNetwork(), route.getPrefixLength());
        boolean flag = address.isBroadCast() || address.isLinkLocal() || address.isMulticast() || address.isSelf();
        if (flag) {
            logger.debug("Data object {} Skipping route as it is unsupported (multicast, broadcast, self, link local) Network {} Prefix Length {}", ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), address.getIpAddress(), address.getPrefixLength());
        }
        return flag;
    };

    /**
     * Splits routes by family in mapRoutes: routes whose network parses as IPv4 go to the IPv4
     * list, and every other route is treated as IPv6. It is a java.util.function predicate, so
     * mapRoutes adapts it with ::test.
     */
    private final java.util.function.Predicate<NetIpRouteConfigInfoIpRoute> ipV4Predicate = input -> {
        Preconditions.checkNotNull(input, "route for predicate empty");
        return IpAddress.isIpV4(input.getNetwork());
    };

    /**
     * Only stores collaborators and captures the data and vendor objects; nothing is mapped until
     * doMap is called.
     */
    public VirtualMachineMapper(VirtualMachine coreObj, ISession session, int customerId, boolean dumpMemory,
                                ListeningExecutorService executor, IEntityAssociationService iIdEntityAssociateService,
                                List<SelfDescribingMessageDO> sdms, VnicStoreService vnicStoreService, InventoryUtils inventoryUtils,
                                boolean ignoreNetworkToggle) {
        super(coreObj, session, customerId, dumpMemory, executor);
        this.iIdEntityAssociateService = iIdEntityAssociateService;
        this.sdms = sdms;
        this.vnicStoreService = vnicStoreService;
        this.inventoryUtils = inventoryUtils;
        this.ignoreNetworkToggle = ignoreNetworkToggle;
        this.dataObj = coreObj.getDataObject();
        this.vendorObj = coreObj.getVendorObject();
    }

    /**
     * Maps vendor fields into dataObj and blocks until the parallel tasks finish. A failure in the
     * key setup or in any parallel task is rethrown as a RuntimeException, while a missing config
     * only logs and returns early.
     */
    @Override
    public void doMap() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        // Runs before mapRuntime overwrites the stored runtime, so isPowerStateToggle compares
        // incoming power state with the previously stored one; the PKS check itself reads the
        // previously stored tags. Returning here leaves dataObj completely unchanged.
        if (isVMManagedByPKS(dataObj)) {
            boolean vmPowerStateToggleToOn = isPowerStateToggle(vendorObj.getRuntime());
            if (!vmPowerStateToggleToOn) {
                logger.info("VM is managed by PKS and no change in Power state. Ignoring updates");
                return;
            }
        }

        // The vendor name doubles as the asset identifier.
        dataObj.setName(vendorObj.getName());
        dataObj.setAssetIdentifier(vendorObj.getName());
        // Reloaded on every call so the tag task started later filters with the current policy
        // values.
        loadTagOtherNamesInclusionExclusionFromConfig();

        // Without config there is no instance UUID or hardware, so the VM keeps only its new name
        // and asset identifier from this pass.
        final VirtualMachineConfigInfo config = vendorObj.getConfig();
        if (config == null) {
            logger.error("config is not present for vm {}  hence skipping it.", coreObj.getObjectGuid());
            return;
        }

        try {
            // getOrCreateObjectId returns a future; get() blocks until the numeric id exists, and
            // that id with the customer and the VM object type number forms the model key.
            long id = session.getConfigStore().getOrCreateObjectId(customerId,
                    coreObj.getObjectGuid()).get();
            dataObj.setModelKey(ModelKey.create(customerId, ObjectType.VM.getNumber(), id));

            // The instance UUID is required: a null value throws a NullPointerException, which the
            // catch below rethrows unchanged.
            final String instanceUuid = config.getInstanceUuid();
            Preconditions.checkNotNull(instanceUuid, "Instance UUID");
            dataObj.setVmUUID(instanceUuid);
            // Reference to this VM's own guid, whose model key is the anchor for both UUID
            // associations below.
            Reference vmRef = sessionUtils.createRef(customerId, dataObj.getObjectGuid(), ObjectType.VM);
            //associating the guid, object-id mapping with vmuuid

           Reference uuidRef = iIdEntityAssociateService.add(customerId,
                    vmRef.getModelKey(), dataObj.getManager(), vendorObj.getManagerId(), instanceUuid);
            // Only the association under the vendor manager id is kept as the associated id; the
            // "VM_MANAGER" association below is recorded but its result is not used.
            if (uuidRef != null)
                dataObj.setAssociatedId(uuidRef);
             iIdEntityAssociateService.add(customerId,
                    vmRef.getModelKey(), dataObj.getManager(), "VM_MANAGER", instanceUuid);
            // The security-tag association guid is derived from the VM model key, so each VM gets
            // exactly one such object.
            Reference securityTagDataRef = sessionUtils.createRef(customerId, VirtualMachineDataHelper.getVMSecurityTagDataGuid(vmRef.getModelKey().getKey()), ObjectType.SECURITY_TAG_ASSOCIATION);

            // Security tags are reset to an empty set on every mapping pass.
            dataObj.setSecurityTags(Sets.newHashSet());
            dataObj.setSecurityTagData(securityTagDataRef);
        } catch (Exception e) {
            // Runtime exceptions such as the NullPointerException above pass through as they are;
            // checked ones, like those from the blocking future gets, are wrapped with the VM guid
            // for context.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in processing vm keys " + coreObj.getObjectGuid(), e);
        }
        // Named VM reference used by the snapshot and virtual disk tasks; its name is the vendor
        // name set above and prefixes every virtual disk name.
        Reference ref = sessionUtils.createRefWithName(customerId, coreObj.getObjectGuid(), ObjectType.VM, dataObj.getName());

        dataObj.setVendorType(VendorType.vmware);
        dataObj.setVersion(config.getVersion());
        // Empty annotations are stored as null rather than as an empty string.
        dataObj.setAnnotation(NullOrEmpty.isTrue(config.getAnnotation()) ? null : config.getAnnotation());

        //updating runtime information in virtual machine data object
        mapRuntime();

        //updating hardware information in vm data object
        mapHardware();

        //updating os information in vm data object
        mapOs();

        //updating ip stack info in vm data object
        mapIpStackInfo();

        //updating host in vm data object
        mapHost();

        //mapping datacenter from vendor object to core object
        mapDatacenter();

        //mapping resource pool in vm data object
        mapResourcePool();

        // This and every mapper called above run on the current thread before any task is
        // submitted, so the model key and name they rely on (for example in mapDatastores) are
        // already set.
        mapResourceAllocation(config);

        // Each task returns Void so all of them can be joined with Futures.allAsList.
        List<ListenableFuture<Void>> futures = new ArrayList<>();

        // Vnic mapping receives the shared sdms list and may add to it while the other tasks run.
        futures.add(executor.submit(() -> vnicStoreService.map(sdms)));

        //associate vm data object with various datastore object
        futures.add(executor.submit(() -> mapDatastores()));

        //associate vm data object with various vmtoolsagent object
        futures.add(executor.submit(() -> mapAgents()));

        //associate vm data object with various virtualmachinesnapshot object
        futures.add(executor.submit(() -> mapSnapshots(ref)));

        // Disk mapping stores one core VirtualDisk per disk device and replaces the VM's disk
        // reference set.
        futures.add(executor.submit(() -> mapVirtualDisks(ref)));

        // Other names depend on the tag list, so they are chained onto the tag future with a
        // direct executor and run on whichever thread completes it, after tags are mapped.
        ListenableFuture<List<GenericTag>> f = executor.submit(this::mapAndReturnTags);
        futures.add(Futures.transform(f, (tags) -> {
            setOtherNamesFromTags(tags);
            return null;
        }, MoreExecutors.directExecutor()));

        try {
            // Blocks until every task finishes; if any task fails, get throws and
            // Throwables.propagate rethrows the cause wrapped in a RuntimeException, failing the
            // whole mapping.
            Futures.allAsList(futures).get();
        } catch (Exception ex) {
            Throwables.propagate(ex);
        }
    }

    /**
     * Lists are split on commas without trimming, so surrounding spaces become part of an entry.
     * On failure the error is logged and the fields keep whatever they held before, or take the
     * policies' defaults when nothing was loaded yet.
     */
    private void loadTagOtherNamesInclusionExclusionFromConfig() {
        try {
            // A new policy manager is built from system properties and the config store each time
            // this runs.
            PolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());

            String excludedCustomAttribsPolicy = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY_NAMESPACE_FOR_TAGS.value, IPolicyManager.PROPERTY.VC_CUSTOM_SKIP_LIST.value, "");
            // Splitting on commas means a policy of "env,owner" yields the set {"env","owner"};
            // custom attributes with those key names are dropped in mapAndReturnTags.
            tagsSkipListVcCustomValues = Sets.newHashSet(excludedCustomAttribsPolicy.split(","));

            String excludedTagsPolicy = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY_NAMESPACE_FOR_TAGS.value, IPolicyManager.PROPERTY.VC_TAGS_SKIP_LIST.value, "");
            // Same format as above, but matched against vCenter tag category names.
            tagsSkipListVcTags = Sets.newHashSet(excludedTagsPolicy.split(","));

            // The default "*" lets every tag contribute to other names; anything else is a comma
            // list of tag keys, so "Name,Owner" keeps only tags keyed "Name" or "Owner".
            String nameTags = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY_NAMESPACE_FOR_TAGS.value, IPolicyManager.PROPERTY.NAME_TAGS.value,"*");

            // With "*" the earlier nameTagsList is left as it was, since it is not read while all
            // tags are allowed.
            if(nameTags.equals("*"))
                allowAllTagsInOtherNames=true;
            else{
                nameTagsList = Lists.newArrayList(nameTags.split(","));
                allowAllTagsInOtherNames=false;
            }

            // nameTagsList may be null here when the policy is "*" and no list was loaded before.
            logger.debug("Excluded Custom Attributes To Tags: {} / Included name tags: {}", tagsSkipListVcCustomValues,nameTagsList);
        } catch (Exception e) {
            logger.error("Error getting policy manager.", e);
            // Keeps any values from an earlier successful load and only fills in what was never
            // set.
            if (tagsSkipListVcCustomValues == null) tagsSkipListVcCustomValues = Sets.newHashSet();
            if (tagsSkipListVcTags == null) tagsSkipListVcTags = Sets.newHashSet();
            // Falls back to allowing all tags only when no name list exists, because
            // setOtherNamesFromTags would otherwise filter against a null list.
            if (nameTagsList == null) allowAllTagsInOtherNames = true;
        }
    }

    /**
     * A missing memory or CPU allocation clears the stored one, since null is written in that
     * case.
     */
    private Void mapResourceAllocation(final VirtualMachineConfigInfo config) {
        logger.info("Mapping memory and cpu resource allocation data in vm {} for customer id {} and manager {}", coreObj.getObjectGuid(), customerId, vendorObj.getManagerId());
        // Both allocations are built before the lock is taken so only the two setters run inside
        // it.
        ResourceAllocation memAllocation = config.getMemoryAllocation() == null ? null : getResourceAllocation(config.getMemoryAllocation());
        ResourceAllocation cpuAllocation = config.getCpuAllocation() == null ? null : getResourceAllocation(config.getCpuAllocation());

        synchronized (dataObj) {
            dataObj.setMemoryAllocation(memAllocation);
            dataObj.setCpuAllocation(cpuAllocation);
        }
        return null;
    }

    /**
     * Copies reservation, limit and overhead limit as they come; missing shares become 0 instead
     * of null.
     */
    private ResourceAllocation getResourceAllocation(ResourceAllocationInfo resourceAllocationInfo) {
        ResourceAllocation resourceAllocation = new ResourceAllocation();
        resourceAllocation.setReservation(resourceAllocationInfo.getReservation());
        resourceAllocation.setLimit(resourceAllocationInfo.getLimit());
        resourceAllocation.setOverheadLimit(resourceAllocationInfo.getOverheadLimit());
        resourceAllocation.setShares(resourceAllocationInfo.getShares() == null ? 0 : resourceAllocationInfo.getShares().getShares());
        logger.info("Resource allocation object {} mapped in vm {} for customer id {} and manager {}", resourceAllocation, coreObj.getObjectGuid(), customerId, vendorObj.getManagerId());
        return resourceAllocation;
    }

    /**
     * Two passes over the device list: the first records every SCSI and IDE controller key with
     * its bus label, and the second maps each disk and links it to a slot label. For example, a
     * SCSI controller with key 1000 on bus 0 and a disk with controller key 1000 and unit 2 give
     * the label "scsi0:2".
     */
    private Void mapVirtualDisks(Reference serverRef) {
        HashMap<Integer, String> controllerMap = new HashMap<>();
        Set<Reference> virtualDisks = new HashSet<>();
        checkObjNullEx(vendorObj.getConfig(), "config");
        checkObjNullEx(vendorObj.getConfig().getHardware(), "hardware");
        // The config and hardware checks above guard this lookup; a null device list is treated as
        // empty by emptyIfNull below.
        List<VirtualDevice> virtualDeviceList = vendorObj.getConfig().getHardware().getDevice();

        // Controllers must all be known before any disk is handled, because a disk may appear in
        // the list before its controller.
        for (VirtualDevice vdev : CollectionUtils.emptyIfNull(virtualDeviceList)) {
            if (vdev instanceof VirtualSCSIController) {
                int busNumber = ((VirtualSCSIController) vdev).getBusNumber();
                controllerMap.put(vdev.getKey(), "scsi" + busNumber);
                logger.debug("Putting {} as {} in controllerMap", vdev.getKey(), "scsi"+busNumber);
            }
            else if (vdev instanceof VirtualIDEController){
                int busNumber = ((VirtualIDEController) vdev).getBusNumber();
                controllerMap.put(vdev.getKey(), "ide" + busNumber);
                logger.debug("Putting {} as {} in controllerMap", vdev.getKey(), "ide"+busNumber);
            }
        }
        // Only VirtualDisk devices are mapped here; controllers and other devices were handled or
        // ignored in the first pass.
        for (VirtualDevice vdev : CollectionUtils.emptyIfNull(virtualDeviceList)) {
            if (vdev instanceof VirtualDisk) {
                VirtualDisk vDisk = (VirtualDisk) vdev;
                logger.debug("Adding virtualDisk {} to vm {}", vDisk.getKey(), vendorObj.getName());
                // The disk entity is stored and added to the set before the controller check, so a
                // disk with an unknown controller is still listed on the VM but gets no slot
                // association.
                Reference vmdkRef = getOrCreateVirtualDisk(vDisk, vendorObj, serverRef);
                virtualDisks.add(vmdkRef);
                if (!controllerMap.containsKey(vDisk.getControllerKey())) {
                    logger.error("Unable to find virtual disk controller for " + vDisk.toString());
                    continue;
                }
                // The slot label combines the controller label and the unit number, e.g. "ide1:0".
                String deviceLabel = controllerMap.get(vDisk.getControllerKey()) + ":" + vdev.getUnitNumber();
                /** Representative object id for this virtual disk related to this VM**/
                try {
                    // Binds an instance guid built from the VM object, manager and slot label to
                    // the disk's object id, so the same id can be reached through the slot. A
                    // failure is only logged and the loop carries on.
                    long vmdkId = session.getConfigStore().getOrCreateObjectId(customerId,
                            vmdkRef.getObjectGuid()).get();
                    String instanceGuid = VMwareModelUtils.getInstanceObjectGuid(vendorObj.getMor().getValue(), vendorObj.getManagerId(), deviceLabel);
                    session.getConfigStore().associateGUIDWithId(customerId, instanceGuid, vmdkId).get();
                    logger.debug("Associating guid {} with vmdk id {} guid {} deviceLabel {}", instanceGuid, vmdkId, vmdkRef.getObjectGuid(), deviceLabel);
                } catch (InterruptedException | ExecutionException e) {
                    // Restores the interrupt flag so callers further up still see the
                    // interruption.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    logger.error("Exception when trying to associate object {} type {} with guid {}", coreObj.getObjectGuid(), coreObj.getEntityType(), vmdkRef.getObjectGuid(), e);
                }
            }
        }

        /**
         * Do this only for vm Virtual Disks.
         */
        SelfDescribingMessageDO virtualDiskInvChangeSDM =
                this.inventoryUtils.getInventoryChangeSDM(dataObj.getVirtualDisks(), virtualDisks,
                        this.getClass().getName());
        // The change message compares the previously stored disk set with the new one, so it is
        // built before setVirtualDisks replaces that set; a null result adds nothing.
        if (virtualDiskInvChangeSDM != null) {
            sdms.add(virtualDiskInvChangeSDM);
        }

        // The whole disk set is replaced, so disks no longer on the VM drop out of the reference
        // set.
        synchronized (dataObj) {
            dataObj.setVirtualDisks(virtualDisks);
        }

        return null;
    }

    /**
     * Builds and stores the core VirtualDisk entity and returns its reference; it throws a
     * RuntimeException when deviceInfo or backing is missing, when the backing is not file-based,
     * or when a backing enum value cannot be read.
     */
    protected Reference getOrCreateVirtualDisk(VirtualDisk virtualDisk, com.pelvanix.model.vmware.vcenter.VirtualMachine vendorObj, Reference serverRef) {
        // Disk key is the VM object value, a dash and the device key, e.g. "vm-42-2000"; it is
        // also stored as the disk's object id.
        String virtualDiskKey = vendorObj.getMor().getValue() + "-" + String.valueOf(virtualDisk.getKey());
        String vmdkGuid = VMwareModelUtils.getObjectGuid(virtualDiskKey, vendorObj.getManagerId());
        // Name is the VM reference name, a dash and the device label, e.g. "web01-Hard disk 1".
        String vdiskName = serverRef.getName() + "-" + virtualDisk.getDeviceInfo().getLabel();
        Reference vmdkRef = sessionUtils.createRefWithName(customerId, vmdkGuid, ObjectType.VIRTUAL_DISK, vdiskName);

        logger.info("Adding virtualDisk {}", virtualDisk.getDeviceInfo().getLabel());
        // Both device info and backing are required before any entity is built.
        if (virtualDisk.getDeviceInfo() != null && virtualDisk.getBacking() != null) {
            vmdkRef.setObjectGuid(vmdkGuid);
            com.pelvanix.model.core.VirtualDisk vdisk = new com.pelvanix.model.core.VirtualDisk();
            vdisk.setName(vdiskName);
            vdisk.setLabel(virtualDisk.getDeviceInfo().getLabel());
            vdisk.setSummary(virtualDisk.getDeviceInfo().getSummary());
            // The 1024L literal makes the product long arithmetic: 1048576 KB becomes 1073741824
            // bytes.
            vdisk.setCapacityInBytes(1024L * virtualDisk.getCapacityInKB());
            vdisk.setDiskObjectId(virtualDiskKey);

            VirtualDeviceBackingInfo virtualDeviceBackingInfo = virtualDisk.getBacking();
            // Only file-backed disks can be mapped; any other backing throws at the else branch
            // below.
            if (virtualDeviceBackingInfo != null
                    && virtualDeviceBackingInfo instanceof VirtualDeviceFileBackingInfo) {
                VirtualDeviceFileBackingInfo fileBackingInfo = (VirtualDeviceFileBackingInfo) virtualDeviceBackingInfo;
                VirtualDiskBackingInfo backingInfo = new VirtualDiskBackingInfo();
                if (fileBackingInfo.getFileName() != null) {
                    backingInfo.setFilename(fileBackingInfo.getFileName());
                }
                // A datastore reference is set only when the datastore value and manager id are
                // both present; its name is the raw datastore value.
                if (fileBackingInfo.getDatastore() != null && fileBackingInfo.getDatastore().getValue() != null && vendorObj.getManagerId() != null) {
                    String dsGuid = VMwareModelUtils.getObjectGuid(fileBackingInfo.getDatastore().getValue(), vendorObj.getManagerId());
                    Reference dsRef = sessionUtils.createRefWithName(customerId, dsGuid, ObjectType.DATASTORE, fileBackingInfo.getDatastore().getValue());
                    vdisk.setDatastore(dsRef);
                }

                logger.debug("fbi.getds {} mgrId {} ", fileBackingInfo.getDatastore(), vendorObj.getManagerId());
                try {
                    // Fills in the fields each backing subtype offers; enum valueOf throws
                    // IllegalArgumentException for a vendor string that matches no constant, which
                    // the catch wraps in a RuntimeException and which fails the whole disk task.
                    if (virtualDeviceBackingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                        VirtualDiskRawDiskMappingVer1BackingInfo rdmBackingInfo = (VirtualDiskRawDiskMappingVer1BackingInfo) virtualDeviceBackingInfo;
                        if (rdmBackingInfo.getDeviceName() != null) {
                            backingInfo.setDeviceName(rdmBackingInfo.getDeviceName());
                        }
                        if (rdmBackingInfo.getLunUuid() != null) {
                            backingInfo.setLunUuid(rdmBackingInfo.getLunUuid());
                        }
                    } else if (virtualDeviceBackingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
                        VirtualDiskFlatVer2BackingInfo flatBackingInfo = (VirtualDiskFlatVer2BackingInfo) virtualDeviceBackingInfo;
                        // A flat version 2 disk without a delta format is recorded as
                        // nativeFormat; the other subtypes leave the delta format unset when it is
                        // missing.
                        if (flatBackingInfo.getDeltaDiskFormat() != null) {
                            backingInfo.setDeltaDiskFormat(DeltaDiskFormat.valueOf(flatBackingInfo.getDeltaDiskFormat()));
                        } else {
                            backingInfo.setDeltaDiskFormat(DeltaDiskFormat.nativeFormat);
                        }
                        if (flatBackingInfo.getDiskMode() != null) {
                            backingInfo.setDiskMode(DiskMode.valueOf(flatBackingInfo.getDiskMode()));
                        }
                        backingInfo.setThinProvisioned(flatBackingInfo.isThinProvisioned());
                        if (flatBackingInfo.getSharing() != null) {
                            backingInfo.setSharing(VirtualDiskSharing.valueOf(flatBackingInfo.getSharing()));
                        }
                    } else if (virtualDeviceBackingInfo instanceof VirtualDiskSparseVer2BackingInfo) {
                        VirtualDiskSparseVer2BackingInfo sparseBackingInfo = (VirtualDiskSparseVer2BackingInfo) virtualDeviceBackingInfo;
                        if (sparseBackingInfo.getDiskMode() != null) {
                            backingInfo.setDiskMode(DiskMode.valueOf(sparseBackingInfo.getDiskMode()));
                        }
                    } else if (virtualDeviceBackingInfo instanceof VirtualDiskSparseVer1BackingInfo) {
                        VirtualDiskSparseVer1BackingInfo sparseBackingInfo = (VirtualDiskSparseVer1BackingInfo) virtualDeviceBackingInfo;
                        if (sparseBackingInfo.getDiskMode() != null) {
                            backingInfo.setDiskMode(DiskMode.valueOf(sparseBackingInfo.getDiskMode()));
                        }
                    } else if (virtualDeviceBackingInfo instanceof VirtualDiskSeSparseBackingInfo) {
                        VirtualDiskSeSparseBackingInfo seSparseBackingInfo = (VirtualDiskSeSparseBackingInfo) virtualDeviceBackingInfo;
                        if (seSparseBackingInfo.getDiskMode() != null) {
                            backingInfo.setDiskMode(DiskMode.valueOf(seSparseBackingInfo.getDiskMode()));
                        }
                        if (seSparseBackingInfo.getDeltaDiskFormat() != null) {
                            backingInfo.setDeltaDiskFormat(DeltaDiskFormat.valueOf(seSparseBackingInfo.getDeltaDiskFormat()));
                        }
                    } else if (virtualDeviceBackingInfo instanceof VirtualDiskFlatVer1BackingInfo) {
                        VirtualDiskFlatVer1BackingInfo flatBackingInfo = (VirtualDiskFlatVer1BackingInfo) virtualDeviceBackingInfo;
                        if (flatBackingInfo.getDiskMode() != null) {
                            backingInfo.setDiskMode(DiskMode.valueOf(flatBackingInfo.getDiskMode()));
                        }
                    }
                } catch (Exception ex) {
                    // Wrapping aborts this VM's disk task; doMap then fails through allAsList.
                    throw new RuntimeException(ex);
                }
                // The entity links back to the VM and shares the VM's manager.
                vdisk.setVirtualMachine(serverRef);
                vdisk.setBackingInfo(backingInfo);
                vdisk.setObjectGuid(vmdkGuid);
                vdisk.setModelKey(vmdkRef.getModelKey());
                vdisk.setManager(dataObj.getManager());
                try {

                    // Stored under the canonical property; any store failure is rethrown as a
                    // RuntimeException.
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vdisk, debugContext);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                logger.debug("Saving virtualDisk {}", vdisk);
            } else {
                throw new RuntimeException("Found null or invalid backingInfo on VirtualDisk " + virtualDiskKey);
            }
        } else {
            throw new RuntimeException("Unable to find device and/or backing Info for virtualDisk "+ virtualDiskKey);
        }
        return vmdkRef;
    }

    /**
     * The snapshot guid comes from the snapshot object value and the manager id, so a snapshot
     * keeps the same guid across passes.
     */
    private Reference getSnapshotReferenceFromMOR(int customerId, String managerId, String snapshotMOR, String name){
        return sessionUtils.createRefWithName(customerId, VMwareModelUtils.getObjectGuid(snapshotMOR, managerId), ObjectType.VM_SNAPSHOT, name);
    }

    /**
     * Builds the snapshot entity; it never returns null. Size comes from the caller (0 in
     * mapSnapshots), and old create time is always 0.
     */
    private VirtualMachineSnapshot getSnapshot(Reference snapRef, Reference vmRef, boolean isCurrent, VirtualMachineSnapshotTree tree, Long sizeInBytes, Map<Reference, Set<Reference>> childSnapshotMap, Map<Reference, Set<String>> snapshotFilesMap, Reference manager) {
        VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot();
        snapshot.setModelKey(snapRef.getModelKey());
        snapRef.setObjectGuid(snapRef.getObjectGuid());
        snapshot.setVirtualMachine(vmRef);
        snapshot.setCurrent(isCurrent);
        snapshot.setManager(manager);
        logger.debug("Setting vmRef {} managerRef {} for snapshot {}", vmRef.getName(), manager.getName(), snapRef.getName());
        if (tree.getDescription() != null) {
            snapshot.setDescription(tree.getDescription());
        }
        snapshot.setCreateTime(tree.getCreateTime());
        // createTime is copied even when null, while description, vendor id and name are set only
        // when present.
        snapshot.setOldCreateTime(0L);
        if (tree.getSnapshot() != null && tree.getSnapshot().getValue() != null) {
            snapshot.setVendorId(tree.getSnapshot().getValue());
        }
        if (tree.getName() != null) {
            snapshot.setName(tree.getName());
        }
        snapshot.setSizeInBytes(sizeInBytes);
        // Leaf snapshots have no entry, so their child set is null.
        snapshot.setChildSnapshots(childSnapshotMap.get(snapRef));
        logger.debug("Adding children to snapshot {}: {}", snapRef.getName(), childSnapshotMap.get(snapRef));
        // Files are added one at a time; snapshots without layout data get no files.
        if (snapshotFilesMap.get(snapRef) != null) {
            snapshotFilesMap.get(snapRef).forEach(snapshot::addFiles);
        }
        logger.debug("Adding files to snapshot {}: {}", snapRef.getName(), snapshotFilesMap.get(snapRef));
        return snapshot;
    }

    /**
     * Depth-first walk that records every snapshot in the tree, not just the roots. For a root A
     * with children B and C, snapshotSet gets A, B and C, childSnapshotMap gets A to {B, C}, and
     * snapshotMorToRefMap maps all three object values to the references used as keys.
     */
    private void fillRecursive(Map<Reference, VirtualMachineSnapshotTree> snapshotSet, List<VirtualMachineSnapshotTree> vmSnapshotTreeList, String managerId, Map<Reference, Set<Reference>> childSnapshotMap, Map<String, Reference> snapshotMorToRefMap) {
        for (VirtualMachineSnapshotTree vmst : CollectionUtils.emptyIfNull(vmSnapshotTreeList)) {
            // The same reference object becomes the key in snapshotSet, childSnapshotMap and
            // snapshotMorToRefMap, so later lookups find it by identity.
            Reference ref = getSnapshotReferenceFromMOR (customerId, managerId, vmst.getSnapshot().getValue(), vmst.getName());
            logger.debug("\tAdding snapshot {} ({})", vmst.getName(), vmst.getSnapshot().getValue());
            snapshotMorToRefMap.put(vmst.getSnapshot().getValue(), ref);
            snapshotSet.put(ref, vmst);
            // Only snapshots with children get an entry in childSnapshotMap and a recursive call.
            if (NullOrEmpty.isFalse(vmst.getChildSnapshotList())) {
                Set<Reference> childRefSet = vmst.getChildSnapshotList().stream()
                        .map(childSnap -> getSnapshotReferenceFromMOR(customerId, managerId, childSnap.getSnapshot().getValue(), childSnap.getName()))
                        .collect(Collectors.toSet());
                childSnapshotMap.put(ref, childRefSet);
                fillRecursive(snapshotSet, vmst.getChildSnapshotList(), managerId, childSnapshotMap, snapshotMorToRefMap);
            }
        }
    }

    /**
     * Stores one entity per snapshot and sets the current and root snapshot fields; without a
     * current snapshot or root list both fields are cleared instead.
     */
    private Void mapSnapshots(final Reference serverRef) {
        // All three parts must be present; any missing one takes the clearing branch.
        if (vendorObj.getSnapshot() != null && vendorObj.getSnapshot().getCurrentSnapshot() != null && vendorObj.getSnapshot().getRootSnapshotList() != null) {
            logger.info("Processing snapshots for {}", vendorObj.getName());
            Map<Reference, VirtualMachineSnapshotTree> snapshots = new HashMap<>();
            Map<Reference, Set<Reference>> childSnapshotMap = new HashMap<>();
            Map<Reference, Set<String>> snapshotFilesMap = new HashMap<>();
            Map<String, Reference> snapshotMorToRefMap = new HashMap<>();
            Map<Integer, String> vmFilesMap = new HashMap<>(); // fileKey -> fileName
            // The maps are filled by the walk and then read by getSnapshot and the layout loop
            // below.
            fillRecursive(snapshots, vendorObj.getSnapshot().getRootSnapshotList(), vendorObj.getManagerId(), childSnapshotMap, snapshotMorToRefMap);

            synchronized (dataObj) {
                // Receives every snapshot found by the walk, nested ones included, because it is
                // the key set of the flattened map.
                dataObj.setRootSnapshots(snapshots.keySet());
            }
            Reference currentRef = null;
            // The current snapshot is matched by object value string against each snapshot in the
            // tree.
            String currentSnapshotMOR = vendorObj.getSnapshot().getCurrentSnapshot().getValue();
            for (Map.Entry<Reference, VirtualMachineSnapshotTree> entry : snapshots.entrySet()) {
                // If no snapshot matches, currentRef stays null and the stored current snapshot is
                // left unchanged.
                if (entry.getValue() != null && entry.getValue().getSnapshot() != null && entry.getValue().getSnapshot().getValue().compareTo(currentSnapshotMOR) == 0) {
                    currentRef = entry.getKey();
                }
            }
            if (currentRef != null) {
                synchronized (dataObj) {
                    dataObj.setCurrentSnapshot(currentRef);
                }
            }

            // Need this to map files to snapshots
            for (VirtualMachineFileLayoutExFileInfo fileInfo : vendorObj.getLayoutEx().getFile()) {
                // File key to file name lookup, used to turn the file keys in snapshot disk chains
                // into names.
                vmFilesMap.put(fileInfo.getKey(), fileInfo.getName());
            }
            // Each snapshot layout is found through its object value; files from every unit of
            // every disk chain are collected into one set for that snapshot.
            for (VirtualMachineFileLayoutExSnapshotLayout vmSnapshotLayout : CollectionUtils.emptyIfNull(vendorObj.getLayoutEx().getSnapshot())) {
                Reference snapRef = snapshotMorToRefMap.get(vmSnapshotLayout.getKey().getValue());
                Set<String> snapshotFiles = new HashSet<>();
                for (VirtualMachineFileLayoutExDiskLayout diskLayout : CollectionUtils.emptyIfNull(vmSnapshotLayout.getDisk())) {
                    for (VirtualMachineFileLayoutExDiskUnit diskUnit : CollectionUtils.emptyIfNull(diskLayout.getChain())) {
                        // File keys missing from the lookup map to null names.
                        snapshotFiles.addAll(CollectionUtils.emptyIfNull(diskUnit.getFileKey()).stream().map(vmFilesMap::get).collect(Collectors.toList()));
                    }
                }
                snapshotFilesMap.put(snapRef, snapshotFiles);
            }

            // Every snapshot, current or not, is stored; the first store failure is logged and
            // rethrown, ending the snapshot task.
            for (Map.Entry<Reference, VirtualMachineSnapshotTree> entry : snapshots.entrySet()) {
                VirtualMachineSnapshot snapshot = getSnapshot(entry.getKey(), serverRef, entry.getKey().equals(currentRef), entry.getValue(), 0L,
                        childSnapshotMap, snapshotFilesMap, dataObj.getManager());
                logger.debug("Snapshot obj: {}", snapshot);
                // getSnapshot never returns null, so this skip does not trigger with the current
                // code.
                if (null == snapshot) {
                    continue;
                }
                try {
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), snapshot, debugContext);
                } catch (Exception ex) {
                    logger.error("Error in storing snapshot object: {}", ex.getMessage());
                    throw Throwables.propagate(ex);
                }
            }
        }
        else {
            // A VM without snapshots loses its stored current and root snapshots; the snapshot
            // entities themselves are not touched here.
            logger.info("VM {} has no snapshots currently. Going to delete the previous snapshots", vendorObj.getName());
            HashSet<Reference> rootSnapshots = Sets.newHashSet();
            synchronized (dataObj) {
                dataObj.setCurrentSnapshot(null);
                dataObj.setRootSnapshots(rootSnapshots);
            }
        }
        return null;
    }

    /**
     * The link name is the VM name, " - " and the datastore name, e.g. "web01 - ds1".
     */
    private VirtualMachineDatastoreLink getDatastoreLink(ModelKey modelKey, String linkGuid, Reference vmRef, Reference datastoreRef, String refName) {
        VirtualMachineDatastoreLink link = new VirtualMachineDatastoreLink();
        link.setModelKey(modelKey);
        link.setLinkEntities(vmRef, datastoreRef);
        link.setObjectGuid(linkGuid);
        link.setName(vendorObj.getName() + " - " + refName);
        link.setManager(dataObj.getManager());
        return link;
    }

    /**
     * Rebuilds the VM's datastore and datastore-link sets and stores one link entity per datastore
     * whose name is in the store; any store error fails the task.
     */
    private Void mapDatastores() {
        com.pelvanix.model.vmware.vcenter.VirtualMachine vendorObj = this.vendorObj;
        // Built from the model key and name set in doMap before this task was submitted.
        Reference vmRef = new Reference(dataObj.getModelKey(), dataObj.getName());
        Set<Reference> dsRefs = new HashSet<>();
        Set<Reference> dsLinkRefs = new HashSet<>();

        List<ManagedObjectReference> references = vendorObj.getDatastore();
        // A null datastore list leaves both sets empty, so the stored sets are cleared.
        if (!objIsNull(references, "datastores")) {
            for (ManagedObjectReference reference : references) {
                String guid = VMwareModelUtils.getObjectGuid(reference.getValue(), vendorObj.getManagerId());
                Reference ref = sessionUtils.createRefWithName(customerId, guid, ObjectType.DATASTORE, reference.getValue());
                dsRefs.add(ref);
                try {
                    // Blocking read of the datastore name from the store.
                    String referenceName = session.retrieve(ref.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                    // The datastore stays in dsRefs, but without a stored name no link is created
                    // or listed.
                    if (referenceName == null) {
                        logger.info("Could not find name for object {} {}", reference.getValue(), ref.getModelKey());
                        continue;
                    }
                    // The link guid is derived from the VM and datastore model keys, so the same
                    // pair always maps to the same link.
                    String linkGuid = VMwareModelUtils.getLinkObjectGuid(dataObj.getModelKey(), ref.getModelKey());
                    Reference linkRef = sessionUtils.createRefWithName(customerId, linkGuid, ObjectType.VM_DATASTORE_LINK, vendorObj.getMor().getValue() + " - " + reference.getValue());
                    dsLinkRefs.add(linkRef);
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), getDatastoreLink(linkRef.getModelKey(), linkGuid, vmRef, ref, referenceName), debugContext);
                } catch (Exception e) {
                    // Runtime exceptions pass through unchanged; checked ones from the blocking
                    // get are wrapped.
                    Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                    throw new RuntimeException(e);
                }
                logger.debug("Data Object {} Mapped to Datastore {}",
                        dataObj.getObjectGuid(), reference.getValue());
            }
        }
        else {
            logger.debug("Data Object {} No Datastores specified",
                    dataObj.getObjectGuid());
        }
        // Both sets are replaced together so datastores and links stay in step.
        synchronized (dataObj) {
            dataObj.setDatastores(dsRefs);
            dataObj.setDatastoreLinks(dsLinkRefs);
        }
        return null;
    }

    /**
     * A missing resource pool only logs, and the stored pool keeps its earlier value.
     */
    private Void mapResourcePool() {
        ManagedObjectReference reference = vendorObj.getResourcePool();
        if (!objIsNull(reference, "resourcePool")) {
            String guid = VMwareModelUtils.getObjectGuid(reference.getValue(), vendorObj.getManagerId());
            Reference ref = sessionUtils.createRef(customerId, guid, ObjectType.RESOURCE_POOL);
            logger.debug("Data Object {} Mapped to ResourcePool {}",
                    dataObj.getObjectGuid(), reference.getValue());
            synchronized (dataObj) {
                dataObj.setResourcePool(ref);
            }
        }
        else {
            logger.debug("Data Object {} No ResourcePool specified",
                    dataObj.getObjectGuid());
        }
        return null;
    }


    /**
     * Copies the guest full name from config; a missing config throws through checkObjNullEx.
     */
    private void mapOs() {
        checkObjNullEx(vendorObj.getConfig(), "config");
        synchronized (dataObj) {
            dataObj.setOsFullName(vendorObj.getConfig().getGuestFullName());
        }
    }

    /**
     * Updates memory size and CPU core count; an existing CPUInfo is reused so its other fields
     * survive.
     */
    private void mapHardware() {
        checkObjNullEx(vendorObj.getConfig(), "config");
        checkObjNullEx(vendorObj.getConfig().getHardware(), "config.hardware");
        // A new CPUInfo is created only when none is stored yet.
        CPUInfo cpuInfo = dataObj.getCpuInfo();
        if (cpuInfo == null) {
            cpuInfo = new CPUInfo();
        }
        int memoryMB = vendorObj.getConfig().getHardware().getMemoryMB();
        int numCPU = vendorObj.getConfig().getHardware().getNumCPU();
        // Memory and CPU are written under one lock so other tasks see them together.
        synchronized (dataObj) {
            dataObj.setMemoryMB(memoryMB);
            cpuInfo.setCpuCores(numCPU);
            dataObj.setCpuInfo(cpuInfo);
        }
    }

    /**
     * Replaces the stored runtime with a new one that carries only the power state.
     */
    private void mapRuntime() {
        // A missing runtime makes checkObjNullEx fail before anything is written.
        ServerRuntime serverRuntime = new ServerRuntime();
        VirtualMachineRuntimeInfo runtime = vendorObj.getRuntime();
        checkObjNullEx(runtime, "runtime");
        //setting runtime information from vendorObject to virtual machine data object via server runtime object
        serverRuntime.setPowerState(runtime.getPowerState());
        synchronized (dataObj) {
            dataObj.setRuntime(serverRuntime);
            // A null connection state leaves the stored one unchanged.
            if (runtime.getConnectionState() != null) {
                dataObj.setConnectionState(VirtualMachineConnectionState.fromValue(runtime.getConnectionState().value()));
            }
        }
    }

    /**
     * Updates host name, primary IP and, from the first IP stack only, routes and DNS. Without
     * guest info it returns at once and every stored network field keeps its value.
     */
    private void mapIpStackInfo() {
        GuestInfo guest = vendorObj.getGuest();
        // Returning here also skips the toggle metrics.
        if (guest == null) return;
        synchronized (dataObj) {
            dataObj.setOSHostName(guest.getHostName());
        }

        // Increment VM primary IP address toggle
        Predicate<VirtualMachineData> ipAddressTogglePredicate = data -> {
            if (data == null) {
                return false;
            }
            String incomingIp = guest.getIpAddress();
            String storedIp = data.getPrimaryIpAddress();
            return (NullOrEmpty.isTrue(incomingIp) && NullOrEmpty.isFalse(storedIp)) ||
                    (NullOrEmpty.isFalse(incomingIp) && NullOrEmpty.isTrue(storedIp));

        };

        // Increment VM primary IP address toggle to/from link-local
        Predicate<VirtualMachineData> linkLocalIPAddressTogglePredicate = data -> {
            if (data == null) {
                return false;
            }
            String incomingIp = guest.getIpAddress();
            String storedIp = data.getPrimaryIpAddress();
            // Empty values are left to the other predicate, so one change is never counted by
            // both.
            if (NullOrEmpty.isTrue(incomingIp) || NullOrEmpty.isTrue(storedIp)) {
                return false;
            }

            // An address that cannot be parsed counts as no toggle.
            try {
                return (IpAddressUtils.isLinkLocal(incomingIp) && !IpAddressUtils.isLinkLocal(storedIp)) ||
                        (!IpAddressUtils.isLinkLocal(incomingIp) && IpAddressUtils.isLinkLocal(storedIp));
            } catch (Exception e) {
                return false;
            }
        };

        // Both predicates read the stored primary IP before the setter below runs, so they compare
        // incoming with previous.
        incrementNetworkToggleMetricIfApplicable(vmPrimaryIPToggleCounter, ipAddressTogglePredicate::test);
        incrementNetworkToggleMetricIfApplicable(vmPrimaryIpToggleToLinkLocalCounter, linkLocalIPAddressTogglePredicate::test);
        // When the ignore check holds, the stored primary IP stays; otherwise the incoming value,
        // empty included, replaces it.
        if (!ignoreEmptyOrLinkLocalPrimaryIPAddress(vendorObj.getRuntime(), guest.getIpAddress())) {
            synchronized (dataObj) {
                dataObj.setPrimaryIpAddress(guest.getIpAddress());
            }
        } else {
            logger.warn("Ignoring toggle of Primary IP address for VM {} to target IP address {}",
                    guest.getGuestFullName(), guest.getIpAddress());
        }

        // A null IP stack list leaves routes and DNS as stored.
        if (!objIsNull(guest.getIpStack(), "guest.ipStack")) {
            List<GuestStackInfo> stack = guest.getIpStack();
            // Only the first stack is mapped; with more than one, the rest are ignored after a
            // debug log.
            if (stack.size() == 1) {
                mapRoutes(stack.get(0));
                mapDns(stack.get(0));
            }
            else if (stack.size() > 1) {
                mapRoutes(stack.get(0));
                mapDns(stack.get(0));
                logger.debug("Data object {} More than one guest.ipStack", dataObj.getObjectGuid());
            }
            else {
                logger.debug("Data object {} Zero guest.ipStack", dataObj.getObjectGuid());
            }
        }
    }

    /**
     * Sets the datacenter reference, named after the vendor datacenter; a missing datacenter keeps
     * the stored one and only logs.
     */
    private Void mapDatacenter(){
        com.pelvanix.model.vmware.vcenter.VirtualMachine vendorObj = this.vendorObj;
        if(vendorObj.getDatacenter() == null){
            logger.error("For vm {} vendor object datacenter is null", dataObj.getObjectGuid());
            return null;
        }
        ManagedObjectReferenceWithName datacenter = vendorObj.getDatacenter();
        String managerId = vendorObj.getManagerId();
        // getOrCreateReference takes a ManagedObjectReference and is handed the named datacenter
        // here.
        Reference datacenterRef = getOrCreateReference(datacenter, managerId, ObjectType.VC_DATACENTER, "datacenter");
        if( datacenterRef != null) {
            // The reference name comes from the vendor datacenter, not from the store.
            datacenterRef.setName(datacenter.getName());
            synchronized (dataObj) {
                dataObj.setDatacenter(datacenterRef);
            }
        }
        else {
            logger.error("For vm {} No Datacenter could be mapped", dataObj.getObjectGuid());
        }
        return null;
    }

    /**
     * Sets the host reference; when the VM has moved to another host, it also queues messages that
     * move its management devices from the old host to the new one.
     */
    private Void mapHost() {
        com.pelvanix.model.vmware.vcenter.VirtualMachine vendorObj = this.vendorObj;
        checkObjNullEx(vendorObj.getRuntime(), "runtime");
        // A null host yields a null reference, and the stored host is then kept.
        ManagedObjectReference host = vendorObj.getRuntime().getHost();
        String managerId = vendorObj.getManagerId();

        // The reference guid comes from the host object value and the manager id.
        Reference hostRef = getOrCreateReference(host, managerId, ObjectType.HOST, "runtime.host");
        if (hostRef != null) {
            synchronized (dataObj) {
                try {
                    // A host change is detected by comparing model key values; a first mapping,
                    // with no stored host, never queues messages.
                    if (dataObj.getHost() != null
                            && !dataObj.getHost().getModelKey().getKey().equals(hostRef.getModelKey().getKey())) {
                        // The management device keys come from the VM's stored roles; with none,
                        // no messages are queued.
                        List<ModelKey> managementDeviceMks = VirtualMachineDataHelper.getManagementDeviceMks(dataObj.getRoles());
                        logger.info("Moving the managementDevices {} from host {} to host {} due to VMotion vm {}"
                                , managementDeviceMks.toString(), dataObj.getHost().getModelKey(), hostRef.getModelKey(), dataObj.getModelKey());

                        // remove from old host
                        if (!managementDeviceMks.isEmpty()) {
                            // Removal from the old host is queued before the addition to the new
                            // one; a null message only logs, and the addition is still tried.
                            SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(
                                    dataObj.getHost().getModelKey(),
                                    Lists.newArrayList(managementDeviceMks),
                                    dataObj.getHost().getModelKey().getCustomerId(),
                                    "managementDevices",
                                    session,
                                    FieldUpdateData.ActionTypeEnum.REMOVE,
                                    "com.pelvanix.model.update.managementHostFieldRef");
                            if (sdm != null) {
                                sdms.add(sdm);
                            } else {
                                logger.error("Couldn't get Generic Ref Sdm to remove managementDeviceMks from host - {}", dataObj.getHost().getModelKey());
                            }

                            // add to new host
                            SelfDescribingMessageDO sdm2 = GenericReferenceUtils.getGenericRefSdm(
                                    hostRef.getModelKey(),
                                    Lists.newArrayList(managementDeviceMks),
                                    hostRef.getModelKey().getCustomerId(),
                                    "managementDevices",
                                    session,
                                    FieldUpdateData.ActionTypeEnum.ADD,
                                    "com.pelvanix.model.update.managementHostFieldRef");
                            // Messages go into the shared sdms list, which the caller receives.
                            if (sdm2 != null) {
                                sdms.add(sdm2);
                            } else {
                                logger.error("Couldn't get Generic Ref Sdm to add managementDeviceMks from host - {}", hostRef.getModelKey());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors while building messages only log, so the host below is still updated.
                    CommonUtils.logException(logger, e, String.format("Encountered exception while generating genericRef sdms to remove management devices " +
                            "from host - %s while vmotion of vm - %s", hostRef.getModelKey(), dataObj.getModelKey()));
                }

                // The host is set after the move messages, inside the same lock, so the old host
                // was still readable while they were built.
                dataObj.setHost(hostRef);
            }
        }
        else {
            // The stored host is kept when no reference could be made.
            logger.error("For vm {} No Host could be mapped", dataObj.getObjectGuid());
        }

        return null;
    }

    /**
     * Returns null for a null object reference; otherwise a reference whose guid comes from the
     * object value and manager id.
     */
    private Reference getOrCreateReference(ManagedObjectReference entityMor, String managerId, ObjectType type, String path) {
        if (!objIsNull(entityMor, path)) {
            logger.debug("Data Object {} Mapped to {}",
                    dataObj.getObjectGuid(), entityMor.getValue());
            String objectGuid = VMwareModelUtils.getObjectGuid(entityMor.getValue(), managerId);
            return sessionUtils.createRef(customerId, objectGuid, type);
        }
        return null;
    }

    /**
     * Builds a new route config with IPv4 and IPv6 tables and replaces the stored one, unless the
     * ignore rule keeps the old one. Without route config or routes, nothing is changed.
     */
    private void mapRoutes(GuestStackInfo stackInfo) {
        // Both the config and its route list must be present.
        if (!objIsNull(stackInfo.getIpRouteConfig(), "guest.ipStack.ipRouteConfig") &&
                !objIsNull(stackInfo.getIpRouteConfig().getIpRoute(), "guest.ipStack.ipRouteConfig.ipRoute")) {
            IpRouteConfig routeConfig = new IpRouteConfig();
            IpRouteTable routeTable = new IpRouteTable();
            routeConfig.setRouteTable(routeTable);
            // First pass keeps IPv4 routes that are not skipped; the second pass takes the
            // remaining non-skipped routes as IPv6.
            for (NetIpRouteConfigInfoIpRoute route : FluentIterable.from(stackInfo.getIpRouteConfig().getIpRoute()).filter(Predicates.and(Predicates.not(skipRoute), ipV4Predicate::test))) {
                routeTable.addIpV4Route(mapRoute(routeConfig, route));
            }
            // skipRoute runs again in this pass, so each skipped route logs twice.
            for (NetIpRouteConfigInfoIpRoute route : FluentIterable.from(stackInfo.getIpRouteConfig().getIpRoute()).filter(Predicates.and(Predicates.not(skipRoute), Predicates.not(ipV4Predicate::test)))) {
                routeTable.addIpV6Route(mapRoute(routeConfig, route));
            }

            // Detects a toggle between an empty and a non-empty route table
            Predicate<VirtualMachineData> toggleMetricPredicate = data -> {
                // Counts a toggle between an empty and a non-empty table; a VM with no stored
                // route config or table never counts.
                if (data == null) {
                    return false;
                }
                // A table counts as empty only when both the IPv4 and IPv6 lists are empty.
                boolean incomingRoutesEmpty = NullOrEmpty.isTrue(routeTable.getIpRoutes()) &&
                        NullOrEmpty.isTrue(routeTable.getIpv6routes());
                // Reads the stored config, which the setter below has not yet replaced.
                IpRouteConfig storedRouteConfig = data.getRouteConfig();
                if (storedRouteConfig == null) {
                    return false;
                }
                IpRouteTable storedRouteTable = storedRouteConfig.getRouteTable();
                if (storedRouteTable == null) {
                    return false;
                }
                boolean storedRoutesEmpty = NullOrEmpty.isTrue(storedRouteTable.getIpRoutes())
                        && NullOrEmpty.isTrue(storedRouteTable.getIpv6routes());
                // For example, stored routes with an incoming table left empty after filtering
                // count as a toggle.
                return (incomingRoutesEmpty && !storedRoutesEmpty) || (!incomingRoutesEmpty && storedRoutesEmpty);
            };

            // The metric is recorded whether or not the incoming table is then ignored.
            incrementNetworkToggleMetricIfApplicable(vmRouteTableToggleCounter, toggleMetricPredicate::test);

            // When the ignore rule holds, the stored config stays, including its default gateway.
            if (!ignoreNullOrEmptyRoutingConfig(vendorObj.getRuntime(), routeTable)) {
                synchronized (dataObj) {
                    dataObj.setRouteConfig(routeConfig);
                }
            } else {
                logger.warn("Ignoring toggle of route table for VM {}", vendorObj.getGuest().getGuestFullName());
            }
        }
    }

    private IpRouteEntry mapRoute(IpRouteConfig routeConfig, NetIpRouteConfigInfoIpRoute route) {
        IpAddress address = IpAddress.create(route.getNetwork(), route.getPrefixLength());
        IpRouteEntry routeEntry = new IpRouteEntry();
        routeEntry.setPrefixLength(route.getPrefixLength());
        routeEntry.setNetwork(route.getNetwork());
        // Routes without a gateway keep a null next hop and never set the default gateway.
        if (!objIsNull(route.getGateway(), "guest.ipStack.ipRouteConfig.ipRoute.gateway")) {
            String ipAddress = route.getGateway().getIpAddress();
            if (ipAddress != null && ipAddress.equalsIgnoreCase("0.0.0.0")) {
                ipAddress = null;
            }
            routeEntry.setNextHop(ipAddress);
            if (address.isDefault() && ipAddress != null) {
                routeConfig.setDefaultGateway(ipAddress);
            }
        }
        logger.debug("Data object {} Adding {} route prefix {} network {} nextHop {}", dataObj.getObjectGuid(),
                address.getClass().getSimpleName(), routeEntry.getPrefixLength(), routeEntry.getNetwork(), routeEntry.getNextHop());
        return routeEntry;
    }

    /**
     * Replaces the stored DNS config from the given stack; a stack without DNS config leaves it
     * unchanged.
     */
    private void mapDns(GuestStackInfo stackInfo) {
        NetDnsConfigInfo dns = stackInfo.getDnsConfig();
        // Null DNS config skips the update entirely.
        if (dns != null) {
            VirtualMachineData vmData = dataObj;
            DnsConfig dnsConfig = new DnsConfig();
            dnsConfig.setAcquiredFromDhcp(dns.isDhcp());
            dnsConfig.setDomainName(dns.getDomainName());
            // Server and search domain lists are copied into sets, so duplicates collapse.
            dnsConfig.setIpAddress(new HashSet<>(dns.getIpAddress()));
            dnsConfig.setSearchDomain(new HashSet<>(dns.getSearchDomain()));
            vmData.setDnsConfig(dnsConfig);
        }
    }

    /**
     * Records the tools agent: type, version, running status, config status and a fixed
     * description.
     */
    private Void mapAgents(){
        AgentInfo agentInfo = new AgentInfo();
        agentInfo.setType("vmtools");
        checkObjNullEx(vendorObj.getGuest(), "guest");
        if(vendorObj.getGuest() != null) {
            agentInfo.setVersion(vendorObj.getGuest().getToolsVersion());
            agentInfo.setStatus(vendorObj.getGuest().getToolsRunningStatus());
            // An unknown version status maps to null, so the config status stays unset and a
            // warning is logged.
            final AgentConfigStatus configStatus = AgentConfigStatus.getInstance(vendorObj.getGuest().getToolsVersionStatus2());
            if (null != configStatus) {
                agentInfo.setConfigStatus(configStatus);
                logger.info("ToolsVersionStatus2: {}", vendorObj.getGuest().getToolsVersionStatus2());
            } else {
                logger.warn("ToolsVersionStatus2: {}", vendorObj.getGuest().getToolsVersionStatus2());
            }
        }
        agentInfo.setDescription("Virtual Machine Tools for better performance and optimization of guest");
        synchronized (dataObj) {
            // A false result from addAgentInfo only logs; the task still succeeds.
            if(!dataObj.addAgentInfo(agentInfo)) {
                logger.error("Failed to add agent info for vmtools");
            }
        }
        return null;
    }

    // Maps vCenter tags and custom attributes into generic tags, keeping existing NSX-T tags
    private List<GenericTag> mapAndReturnTags() {
        // Summary is needed for custom attributes; without it the tags are not rebuilt.
        VirtualMachineSummary summary = vendorObj.getSummary();
        List<GenericTag> tagsList = new ArrayList<>();
        // NSXT tags are taken from the stored tags, so they survive the rebuild below.
        List<GenericTag> nsxtTags = dataObj.getTags().stream()
                                    .filter(tag -> tag.getSource() == TagSource.NSXT)
                                    .collect(Collectors.toList());
        // When the tags-present flag is null or false, stored tags stay unchanged and the returned
        // list is empty.
        if((vendorObj.isTagsPresent() == null) || (!vendorObj.isTagsPresent())){

        }
        else if(summary != null){

            // Drops tags without a category or name and skip-listed categories, then groups names
            // by category: env/prod, env/web and owner/ops give VC_TAGS "env" to [prod, web] and
            // "owner" to [ops].
            List<TagData> tags = vendorObj.getTags();
            tags.stream()
                    .filter(tag -> tag.getCategoryName() != null && tag.getTagName() != null)
                    .filter(tag -> !tagsSkipListVcTags.contains(tag.getCategoryName()))
                    .collect(Collectors.groupingBy(TagData::getCategoryName, Collectors.mapping(TagData::getTagName, Collectors.toList())))
                    .forEach((k, v) -> tagsList.add(new GenericTag(TagSource.VC_TAGS, k , v)));

            // Each custom attribute whose key name is not skip-listed becomes a one-value tag with
            // that key.
            List<CustomFieldStringValue> customValues=summary.getCustomValue();
            customValues.stream()
                    .filter(attribute -> !tagsSkipListVcCustomValues.contains(attribute.getKeyName()))
                    .forEach(customValue -> {
                        String key = customValue.getKeyName();
                        String value = customValue.getValue();
                        tagsList.add(new GenericTag(TagSource.VC_CUSTOM_ATTRIBUTES, key, Lists.newArrayList(value)));
                    });
            // The kept NSXT tags go in last, after the vendor tags.
            tagsList.addAll(nsxtTags);

            // The whole stored tag list is replaced by the rebuilt one.
            synchronized (dataObj) {
                dataObj.setTags(tagsList);
            }
        }
        // The same list, NSXT tags included, feeds setOtherNamesFromTags.
        return tagsList;
    }

    /**
     * Rebuilds other names from tag values, filtered by tag key when a name list is set.
     */
    private void setOtherNamesFromTags(List<GenericTag> tagsList){
        logger.debug("tags list {}", tagsList);
        com.pelvanix.model.vmware.vcenter.VirtualMachine vendorObj = this.vendorObj;
        VirtualMachineSummary summary = vendorObj.getSummary();
        // Same presence and summary checks as mapAndReturnTags, so other names change only when
        // tags were rebuilt.
        if((tagsList == null) || (vendorObj.isTagsPresent() == null) || (!vendorObj.isTagsPresent())){
        }
        else if(summary != null){
            VirtualMachineData dataObj = this.dataObj;
            
            // With a list such as "Name", only tags keyed "Name" contribute.
            if(!allowAllTagsInOtherNames) {
                tagsList = tagsList.stream().filter(tag -> nameTagsList.contains(tag.getKey()))
                                            .collect(Collectors.toList());
            }

            // Values of every remaining tag are flattened: Name [web01] and env [prod] give web01
            // and prod.
            List<String> otherNamesList = tagsList.stream()
                                             .map(GenericTag::getValues)
                                             .flatMap(Collection::stream)
                                             .collect(Collectors.toList());
            // The set drops duplicate values across tags.
            HashSet<String> otherNames = new HashSet<>(otherNamesList);

            synchronized (dataObj) {
                dataObj.setOtherNames(otherNames);
            }
            logger.debug("Other names Set. {}", dataObj.getOtherNames());
        }

    }

    /**
     * Check if the route table should be ignored
     *
     * @param runtime      the incoming VM runtime information
     * @param incomingRoutingTable the incoming routing table
     * @return true if the null or empty routing table should be ignored
     */
    private boolean ignoreNullOrEmptyRoutingConfig(VirtualMachineRuntimeInfo runtime, IpRouteTable incomingRoutingTable) {
        // True only when the flag is on, the VM is powered on and both route lists are empty.
        if (!ignoreNetworkToggle) {
            return false;
        }
        // A VM that is off always takes the incoming table, even an empty one.
        if (!VMNetworkMappingUtils.isVMPoweredOn(runtime)) {
            return false;
        }
        // Empty means no IPv4 and no IPv6 routes after filtering.
        return NullOrEmpty.isTrue(incomingRoutingTable.getIpRoutes()) && NullOrEmpty.isTrue(incomingRoutingTable.getIpv6routes());
    }

    /**
     * True, so the stored IP is kept, when the flag is on, the VM is powered on and the incoming
     * IP is empty, or is link-local while the stored IP is not.
     */
    private boolean ignoreEmptyOrLinkLocalPrimaryIPAddress(VirtualMachineRuntimeInfo runtime, String incomingIpAddress){
        if(!ignoreNetworkToggle)
            return false;
        if(!VMNetworkMappingUtils.isVMPoweredOn(runtime))
            return false;
        // An empty incoming IP is ignored even when nothing is stored.
        if (NullOrEmpty.isTrue(incomingIpAddress))
            return true;
        // With no stored IP, any non-empty incoming IP is accepted.
        String storedPrimaryIp = dataObj.getPrimaryIpAddress();
        if(NullOrEmpty.isTrue(storedPrimaryIp)) {
            return false;
        }
        try{
            return IpAddressUtils.isLinkLocal(incomingIpAddress) && !IpAddressUtils.isLinkLocal(storedPrimaryIp);
        } catch (Exception e) {
            logger.error("Cannot determine if ip {} is link-local", incomingIpAddress, e);
            return false;
        }
    }

    /**
     * Increment Network toggle metric if predicate applies
     *
     * @param counter   the metric counter
     * @param togglePredicate the predicate tested against the current data object
     */
    private void incrementNetworkToggleMetricIfApplicable(Counter counter, 
                                                          java.util.function.Predicate<VirtualMachineData> togglePredicate) {
        // The predicate sees dataObj before the new value is written.
        if (togglePredicate.test(dataObj)) {
            counter.inc();
        }
    }

    /**
     * Check whether VM is managed by PKS by checking if any of the specified values are present in custom Attributes.
     *
     * @param vm : virtualMachinedata object
     * @return : True if VM is managed by PKS. False otherwise.
     */
    private boolean isVMManagedByPKS(VirtualMachineData vm) {
        // Returns true when any stored tag value appears in the policy list; any failure, such as
        // missing tags, returns false so mapping goes on.
        try {
            PolicyManager policyManager = PolicyManager.loadFromSystemProperties(this.session.getConfigStore());

            // The policy is read with customer id 0, not this customer's id.
            String pksVmsCustomAttributes = policyManager.getSystemValue(0,IPolicyManager.NAMESPACE.POLICY_NAMESPACE_FOR_TAGS.value, IPolicyManager.PROPERTY.PKS_VM_CUSTOM_VALUES.value, "");
            // Entries are trimmed and empty ones dropped: " pks-a, ,pks-b" gives
            // {"pks-a","pks-b"}.
            Set<String> specifiedPksAttribs = Arrays.stream(pksVmsCustomAttributes.split(","))
                    .map(String::trim)
                    .filter(NullOrEmpty::isFalse)
                    .collect(Collectors.toSet());

            // Tag values are matched, not tag keys, across every stored tag.
            Set<String> vmPksAttribs = vm.getTags().stream()
                    .flatMap(t -> t.getValues().stream())
                    .filter(specifiedPksAttribs::contains)
                    .collect(Collectors.toSet());
            // One matching value is enough.
            return (vmPksAttribs.size() > 0);
        } catch (Exception e) {
            logger.error("Error getting policy manager ", e);
            return false;
        }
    }

    /**
     * Decides whether a PKS-managed VM should still be mapped. A null incoming runtime returns
     * false, so the update is skipped.
     */
    private boolean isPowerStateToggle(VirtualMachineRuntimeInfo vmRuntime) {
        if(vmRuntime == null) {
            return false;
        }
        // A VM with no stored runtime is always mapped.
        if(dataObj.getRuntime() == null) {
            return true;
        }
        // A change between empty and non-empty power state counts as a toggle.
        boolean incomingToggle = NullOrEmpty.isTrue(vmRuntime.getPowerState()) && NullOrEmpty.isFalse(dataObj.getRuntime().getPowerState());
        boolean storedToggle = NullOrEmpty.isFalse(vmRuntime.getPowerState()) && NullOrEmpty.isTrue(dataObj.getRuntime().getPowerState());
        if (incomingToggle || storedToggle) {
            return true;
        }
        // Both states start as UNKNOWN so a parse failure still leaves a value to compare.
        ServerRuntime.PowerState incomingPowerState = ServerRuntime.PowerState.UNKNOWN;
        ServerRuntime.PowerState storedPowerState = ServerRuntime.PowerState.UNKNOWN;
        try {
            // If the incoming value fails to parse, the stored one is never parsed and stays
            // UNKNOWN.
            incomingPowerState = ServerRuntime.PowerState.valueOf(vmRuntime.getPowerState());
            storedPowerState = ServerRuntime.PowerState.valueOf(dataObj.getRuntime().getPowerState());
        } catch (Exception e) {
            logger.error("Cannot determine VM powered status");
        }
        // Two unparsable values both stay UNKNOWN and compare equal, so no toggle is reported.
        return !incomingPowerState.equals(storedPowerState);
    }
}
