/*
 * Maps one vendor host-system object onto its HostData and stores the related entities in the
 * session: vmknics, physical-NIC switch ports, disk links, datastore links, host virtual switches
 * and updated standard port groups. doMap drives the steps in a fixed order. mapHostConfig first
 * gives the host its model key and manager, which later references and links copy. mapNetworking
 * then fills the route configs that each vmknic's default gateway is read from. Two port-group
 * lookup maps are built once and shared by vmknic mapping and virtual-switch mapping. The caller's
 * sdms list is appended to along the way with connection-state event, endpoint-IP and
 * inventory-change messages.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.DnsConfig;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostDatastoreLink;
import com.pelvanix.model.core.HostDiskLink;
import com.pelvanix.model.core.HostMaintenanceMode;
import com.pelvanix.model.core.IServer;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteConfig;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpRouteTable;
import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.AboutInfo;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchPortConnection;
import com.pelvanix.model.vmware.vcenter.HostDnsConfig;
import com.pelvanix.model.vmware.vcenter.HostIpConfig;
import com.pelvanix.model.vmware.vcenter.HostIpConfigIpV6AddressConfiguration;
import com.pelvanix.model.vmware.vcenter.HostIpRouteEntry;
import com.pelvanix.model.vmware.vcenter.HostIpRouteOp;
import com.pelvanix.model.vmware.vcenter.HostIpRouteTableConfig;
import com.pelvanix.model.vmware.vcenter.HostListSummary;
import com.pelvanix.model.vmware.vcenter.HostNetStackInstance;
import com.pelvanix.model.vmware.vcenter.HostNetworkInfo;
import com.pelvanix.model.vmware.vcenter.HostProxySwitch;
import com.pelvanix.model.vmware.vcenter.HostRuntimeInfo;
import com.pelvanix.model.vmware.vcenter.HostRuntimeInfoNetworkRuntimeInfo;
import com.pelvanix.model.vmware.vcenter.HostSystemIdentificationInfo;
import com.pelvanix.model.vmware.vcenter.HostVirtualNic;
import com.pelvanix.model.vmware.vcenter.HostVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.KeyAnyValue;
import com.pelvanix.model.vmware.vcenter.LinkLayerDiscoveryProtocolInfo;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.PhysicalNic;
import com.pelvanix.model.vmware.vcenter.PhysicalNicCdpInfo;
import com.pelvanix.model.vmware.vcenter.PhysicalNicHintInfo;
import com.pelvanix.model.vmware.vcenter.PhysicalNicLinkInfo;
import com.pelvanix.model.vmware.vcenter.core.HostSystem;
import com.pelvanix.model.vmware.vcenter.core.HostVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.programs.eip.EndpointIpEntityService;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance maps the single HostSystem given to the constructor. Results are written into
 * coreObj's data object in place, and side entities go straight to the session.
 */
public class HostMapper extends VcObjectMapper<HostSystem> {

    /**
     * Used only to build the inventory-change message that compares old and new host virtual
     * switch references.
     */
    private final InventoryUtils inventoryUtils;
    /**
     * The caller's list, kept by reference, so every message added during mapping is visible to
     * the caller after doMap returns.
     */
    List<SelfDescribingMessageDO> sdms;

    /**
     * The sdms list is stored as given, not copied, so messages appended here land in the caller's
     * list.
     */
    public HostMapper(HostSystem coreObj, ISession session, int customerId, boolean dumpMemory,
                      ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms, InventoryUtils iu) {
        super(coreObj, session, customerId, dumpMemory, executor);
        this.sdms = sdms;
        this.inventoryUtils = iu;
    }

    /**
     * Runs the mapping steps in an order that later steps depend on. Config, then port-group maps,
     * then networking, then vmknics, switch ports, neighbors, VMs, virtual switches, datastores
     * and disks, and finally the entity association. Failures in port-group maps, vmknics or disks
     * abort the whole mapping with a RuntimeException naming the host GUID. A failure in the
     * association step is only logged.
     */
    @Override
    public void doMap() {

        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(),
                coreObj.getEntityType());
        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();
        final HostData dataObject = coreObj.getDataObject();
        // The vendor name serves as both display name and asset identifier. mapNetworking later
        // also uses it as the primary IP address.
        dataObject.setName(vendorObj.getName());
        dataObject.setAssetIdentifier(vendorObj.getName());

        // Must run first: it assigns the model key and manager reference when they are absent, and
        // later code dereferences dataObject.getManager() and copies it onto nics and links.
        mapHostConfig(vendorObj.getManagerId());

        // Network label to port-group key, for example "VM Network" to the key of the stored group
        // with that label. Used to resolve a vmknic's or vswitch's port-group name.
        Map<String, String> standardPgNamePgKey = new HashMap<String, String>();
        // Port-group key to the stored StandardPortgroupData, so mapHostVirtualSwitches can update
        // each group's virtual-switch reference without reloading it.
        Map<String, StandardPortgroupData> standardPgKeyPg = new HashMap<String, StandardPortgroupData>();

        try {
            // Any failure reading stored port groups is wrapped with the host GUID and stops
            // doMap, since nic and vswitch mapping both rely on these maps.
            populateStandardPortGroupMaps(vendorObj, standardPgNamePgKey, standardPgKeyPg);
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Error in populating standard port group maps " + coreObj.getObjectGuid(), ex);
        }

        // Has to precede the vmknic loop because setVmknicDefaultGateway reads the route and VXLAN
        // route configs set here. It also sets the primary IP address checked at the end of doMap.
        mapNetworking();
        Reference serverRef;

        try {
            // Cleared before rebuilding, so only vmknics found in this pass stay referenced by the
            // host.
            dataObject.setVmknics(Sets.newHashSet());

            // May be null when the summary, runtime or network runtime info is missing. In that
            // case every vmknic is later forced to MANAGEMENT and ACTIVE.
            final Map<String, Pair<String, String>> vmknicToInstanceStateMap =
                    vmknicToInstanceStateMap(vendorObj.getSummary());

            // Runs inside this try block, so a session failure while resolving the cluster
            // surfaces as the "Error in Storing nics" exception.
            updateCluster();

            // One host reference, reused as owner for vmknics, pnic switch ports, datastore and
            // disk links, and for the final association.
            serverRef = this.sessionUtils.createRefWithName(customerId, coreObj.getObjectGuid(),
                    ObjectType.HOST, vendorObj.getName());
            // Filled by updateSwitchPortGroup with vmknic references grouped by distributed or
            // standard port-group GUID.
            Map<String, Set<Reference>> dvpgNicRefs = new HashMap<>();
            Map<String, Set<Reference>> stdPgNicRefs = new HashMap<>();
            List<Vmknic> vmknics =
                    createHostVmknics(serverRef, dataObject, dvpgNicRefs, stdPgNicRefs, standardPgNamePgKey);

            // Per nic, instance and state are applied before the gateway because a "vxlan"
            // instance turns the nic into a VTEP, and VTEPs take their gateway from the VXLAN
            // route config instead of the main one.
            for (Vmknic vmknic : vmknics) {
                updateVmknicInstanceAndState(vmknic, vmknicToInstanceStateMap);
                setVmknicDefaultGateway(vmknic, dataObject);
                // Stored only after the type, state and gateway updates so the persisted object
                // carries them.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vmknic, debugContext);

                dataObject.addVmknic(this.sessionUtils.createRef(customerId, vmknic.getObjectGuid(),
                        ObjectType.VMKNIC));

                // Only a MANAGEMENT nic with a non-empty IPv4 address and no layer-2 network
                // yields an endpoint-IP message. VTEPs and address-less nics are skipped.
                if (vmknic.getNicType() == VmknicType.MANAGEMENT && vmknic.getIPv4Address() != null
                        && NullOrEmpty.isFalse(vmknic.getIPv4Address().getIpAddress())
                        && vmknic.getLayer2Network() == null) {
                    sdms.add(EndpointIpEntityService.getIpEntitySDMForNic(vmknic.getModelKey(),
                            this.session.getSessionInitTime()));
                }
            }
        } catch (Exception ex) {
            // One failing nic aborts the whole mapping; nics already stored in this pass stay
            // stored.
            throw new RuntimeException("Error in Storing nics "
                    + coreObj.getObjectGuid(), ex);
        }

        // Add physical nic switch ports
        updatePnicSwitchPorts(serverRef);

        // Add nic neighbour data
        updateNeighborInfo();

        // VM references are rebuilt from scratch from the vendor object's VM list on every run.
        dataObject.setVirtualMachines(Sets.newHashSet());

        // The device-switch GUID is derived from the host's own GUID (MOR value plus manager id),
        // so it stays stable for a given host.
        Reference deviceSwitchRef =
                this.sessionUtils.createRef(
                        customerId,
                        VMwareModelUtils.getDeviceSwitchObjectGUID(VMwareModelUtils.getObjectGuid(
                                vendorObj.getMor().getValue(), vendorObj.getManagerId())),
                        ObjectType.VMWARE_HOST_DEVICE_SWITCH);
        dataObject.setDeviceSwitch(deviceSwitchRef);

        // Each VM reference uses the MOR value both to derive the GUID with the manager id and as
        // the reference name.
        for (final ManagedObjectReference vm : vendorObj.getVm()) {
            dataObject.addVirtualMachine(this.sessionUtils.createRefWithName(customerId,
                    VMwareModelUtils.getObjectGuid(vm.getValue(), vendorObj.getManagerId()), ObjectType.VM,
                    vm.getValue()));
        }

        // Relies on the port-group maps filled earlier in doMap. Calling it before
        // populateStandardPortGroupMaps would leave every vswitch with no standard port groups.
        mapHostVirtualSwitches(standardPgNamePgKey, standardPgKeyPg);

        // Datastore links are rebuilt only when the datastore set or link count changed; see
        // mapDatastores.
        mapDatastores(serverRef);

        try {
            // Returns only disks for which a link could be created. mapDisks also replaces the
            // host's disk-link set as a side effect.
            Set<Reference> scsiDisks = mapDisks(vendorObj, serverRef, dataObject);

            dataObject.setScsiDisks(scsiDisks);
        } catch (Exception ex) {
            throw new RuntimeException("Error in Storing disks "
                    + coreObj.getObjectGuid(), ex);
        }
        try {
            // The primary IP is set only by mapNetworking, which needs config and network info
            // present. Without it, no association is added.
            if (dataObject.getPrimaryIpAddress() != null) {
                // Lowercased, so a vendor name such as "ESX01.Example.local" is associated as
                // "esx01.example.local".
                String hostIp = dataObject.getPrimaryIpAddress().toLowerCase();
                this.entityAssociationService.add(customerId,
                        serverRef.getModelKey(),
                        dataObject.getManager(),
                        dataObject.getManager().getName(),
                        hostIp);
            }
        } catch (Exception ex) {
            // Association failures, including a missing manager reference, are logged and
            // swallowed so the rest of the mapped host is kept.
            logger.error("Error while associating host entity {}", dataObject, ex);
        }

    }

    private void setVmknicDefaultGateway(Vmknic vmknic, HostData hostData) {
        String defaultGateway = null;
        if (vmknic.getNicType() == VmknicType.VTEP) {
            IpRouteConfig vxlanRouteConfig = hostData.getVxlanRouteConfig();
            if (vxlanRouteConfig != null) {
                defaultGateway = vxlanRouteConfig.getDefaultGateway();
            }
        } else {
            IpRouteConfig routeConfig = hostData.getRouteConfig();
            if (routeConfig != null) {
                defaultGateway = routeConfig.getDefaultGateway();
            }
        }
        if (NullOrEmpty.isFalse(defaultGateway)){
            vmknic.setDefaultGateway(IpAddress.create(defaultGateway, 32));
        } else{
            vmknic.setDefaultGateway(null);
        }

    }

    /**
     * Creates HostScsiDisk references and HostDiskLinks, sets the links on the data object and
     * returns the HostScsiDisk references.
     */
    private Set<Reference> mapDisks(final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj,
            Reference serverRef, HostData dataObject) {

        // populate host scsi disks
        if (CollectionUtils.isEmpty(vendorObj.getDiskMoids())) {
            // A missing disk list only warns. The loop below treats null as empty, so the host
            // then gets empty disk and disk-link sets.
            logger.warn("no diskMoids found for host {}", vendorObj.getName());
        }

        Set<Reference> scsiDiskReferences = Sets.newHashSet();
        Set<Reference> diskLinkReferences = Sets.newHashSet();
        for (final String lunName : com.pelvanix.common.utils.CollectionUtils.emptyIfNull(vendorObj.getDiskMoids())) {

            // The disk GUID comes from the LUN name plus manager id, so the same LUN under the
            // same manager always maps to the same disk entity.
            String hostScsiDiskGuid = VMwareModelUtils.getObjectGuid(lunName, vendorObj.getManagerId());

            Reference scsiDiskRef =
                    sessionUtils.createRefWithName(customerId, hostScsiDiskGuid,
                            ObjectType.HOST_SCSI_DISK, lunName);

            scsiDiskRef.setObjectGuid(hostScsiDiskGuid);

            // A null link means the disk's name is not yet in the session. The disk is then left
            // out of both returned sets instead of being referenced without a link.
            Reference diskLink = createHostDiskLink(serverRef, vendorObj.getName(), scsiDiskRef);
            if (diskLink != null) {
                scsiDiskReferences.add(scsiDiskRef);
                diskLinkReferences.add(diskLink);
            }
        }
        // Replaces the previous link set entirely, so links for disks no longer reported are
        // dropped from the host.
        dataObject.setHostDiskLinks(diskLinkReferences);
        return scsiDiskReferences;

    }

    /**
     * Reads the stored disk's name, derives a link GUID from the host and disk model keys (stable
     * across runs) and stores a HostDiskLink named "host - disk", for example "esx01 - lun7". It
     * returns null when the disk name is unknown. Checked exceptions are wrapped, and runtime
     * exceptions pass through unchanged.
     */
    private Reference createHostDiskLink(Reference serverRef, String hostName, Reference scsiDiskRef) {
        try {

            String diskName =
                    (String) session.retrieve(scsiDiskRef.getModelKey(), BaseCoreEntity.PropertyName._name.name())
                            .get();

            if (diskName == null) {
                logger.info("Could not find name for object {} {}", scsiDiskRef.getObjectGuid(),
                        scsiDiskRef.getModelKey());
                return null;
            }

            String linkGuid =
                    VMwareModelUtils.getLinkObjectGuid(serverRef.getModelKey(), scsiDiskRef.getModelKey());

            String linkName = hostName + " - " + diskName;
            Reference linkRef =
                    sessionUtils.createRefWithName(customerId, linkGuid, ObjectType.HOST_DISK_LINK, linkName);

            HostDiskLink hostDiskLink =
                    getHostDiskLink(linkRef.getModelKey(), serverRef, scsiDiskRef, linkName, linkGuid,
                            ((HostData) coreObj.getDataObject()).getManager());
            session.store(linkRef.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(),
                    hostDiskLink, debugContext);
            return linkRef;

        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are; only checked ones get a
            // RuntimeException wrapper.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null map means no network runtime info, so every nic is set to MANAGEMENT and ACTIVE. A
     * nic missing from a non-null map keeps the defaults from createHostVmknics (MANAGEMENT,
     * OTHER).
     */
    private void updateVmknicInstanceAndState(
            Vmknic vmknic,
            final Map<String, Pair<String/* NetworkStackInstance */, String/* State */>> vmknicToInstanceStateMap) {

        if (vmknicToInstanceStateMap != null) {
            Pair<String, String> instanceStatePair = vmknicToInstanceStateMap.get(vmknic.getNicId());
            if (instanceStatePair != null) {
                // Keys and states are never empty here because vmknicToInstanceStateMap filters
                // them out. A non-vxlan instance leaves the nic type unchanged.
                if ("vxlan".equals(instanceStatePair.getLeft().toLowerCase())) {
                    vmknic.setNicType(VmknicType.VTEP);
                }

                // Matched case-insensitively: "Active" becomes ACTIVE, "standby" becomes PASSIVE,
                // and any other state such as "down" becomes OTHER.
                switch (instanceStatePair.getRight().toLowerCase()) {
                    case "active":
                        vmknic.setOperationalStatus(OperationalStatus.ACTIVE);
                        break;
                    case "standby":
                        vmknic.setOperationalStatus(OperationalStatus.PASSIVE);
                        break;
                    default:
                        vmknic.setOperationalStatus(OperationalStatus.OTHER);
                        break;
                }
            }
        } else {
            vmknic.setNicType(VmknicType.MANAGEMENT);
            vmknic.setOperationalStatus(OperationalStatus.ACTIVE);
        }

    }

    /**
     * Returns null as soon as summary, runtime or network runtime info is missing. Otherwise it
     * maps each vmknic key to its (instance key, state) pair. For instance "vxlan" in state
     * "active" with keys [vmk2, vmk3], both keys map to (vxlan, active).
     */
    private HashMap<String, Pair<String, String>> vmknicToInstanceStateMap(
            final HostListSummary summary) {
        if (summary == null)
            return null;
        final HostRuntimeInfo runtimeInfo = summary.getRuntime();
        if (runtimeInfo == null)
            return null;
        final HostRuntimeInfoNetworkRuntimeInfo networkRuntimeInfo =
                runtimeInfo.getNetworkRuntimeInfo();
        if (networkRuntimeInfo == null)
            return null;
        final HashMap<String, Pair<String, String>> vmknicToInstanceStateMap = new HashMap<>();
        // Instances with an empty key or state are dropped. If a vmknic key appears under two
        // instances, the later one overwrites the earlier in the map.
        networkRuntimeInfo
                .getNetStackInstanceRuntimeInfo()
                .stream()
                .filter(
                        instanceRuntimeInfo -> NullOrEmpty.isFalse(instanceRuntimeInfo
                                .getNetStackInstanceKey())
                                && NullOrEmpty.isFalse(instanceRuntimeInfo.getState()))
                .forEach(
                        instanceRuntimeInfo -> {
                            for (String vmknic : instanceRuntimeInfo.getVmknicKeys()) {
                                final Pair<String, String> pair =
                                        Pair.of(instanceRuntimeInfo.getNetStackInstanceKey(),
                                                instanceRuntimeInfo.getState());
                                vmknicToInstanceStateMap.put(vmknic, pair);
                            }
                        });
        return vmknicToInstanceStateMap;
    }

    /**
     * Builds the link object only; createHostDiskLink is the one that stores it.
     */
    private HostDiskLink getHostDiskLink(ModelKey mk, final Reference hostRef,
            final Reference hostScsiDiskRef, String refName, String linkGuid, Reference managerRef) {
        HostDiskLink link = new HostDiskLink();
        link.setModelKey(mk);
        link.setLinkEntities(hostRef, hostScsiDiskRef);
        link.setName(refName);
        link.setManager(managerRef);
        link.setObjectGuid(linkGuid);
        logger.debug("Creating hostDiskLink {}", link);
        return link;
    }

    /**
     * The link name joins the host's vendor name and the datastore's stored name, for example
     * "esx01 - datastore1". The reference created in mapDatastores is named from MOR values
     * instead.
     */
    private HostDatastoreLink getDatastoreLink(ModelKey mk, final Reference hostRef,
            final Reference dsRef, String refName) {
        HostDatastoreLink hdsl = new HostDatastoreLink();
        hdsl.setModelKey(mk);
        hdsl.setLinkEntities(hostRef, dsRef);
        hdsl.setName(((com.pelvanix.model.vmware.vcenter.HostSystem) coreObj.getVendorObject()).getName()
                + " - " + refName);
        hdsl.setManager(((HostData) coreObj.getDataObject()).getManager());
        return hdsl;
    }

    /**
     * Builds datastore references from the vendor MOR list and rebuilds every host-datastore link
     * only when that set changed or the stored link count differs from the datastore count.
     */
    private void mapDatastores(final Reference hostRef) {

        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();
        final HostData dataObject = coreObj.getDataObject();

        Set<Reference> dsLinkRefs = new HashSet<>();
        Set<Reference> dsRefs = new HashSet<>();

        Set<Reference> oldDsRefs = com.pelvanix.common.utils.CollectionUtils.emptyIfNull(dataObject.getDatastores());
        Set<Reference> oldDsLinkRefs =
                com.pelvanix.common.utils.CollectionUtils.emptyIfNull(dataObject.getDatastoreLinks());
        // dsRefs holds only references, so this map, keyed by model-key string, recovers each
        // reference's MOR for naming and logging.
        Map<String, ManagedObjectReference> tempMKToMorMap = new HashMap<>();

        for (final ManagedObjectReference mor : vendorObj.getDatastore()) {
            Reference ref =
                    this.sessionUtils.createRefWithName(customerId,
                            VMwareModelUtils.getObjectGuid(mor.getValue(), vendorObj.getManagerId()),
                            ObjectType.DATASTORE, mor.getValue());
            dsRefs.add(ref);
            tempMKToMorMap.put(ref.getModelKey().getKey(), mor);
        }

        // Both conditions must hold to skip. For example, three datastores reported, the same
        // three stored and three links stored means nothing is written and the old sets stay.
        if (dsRefs.equals(oldDsRefs) && (oldDsRefs.size() == oldDsLinkRefs.size())) {
            logger.info("Datastores not changed. Nothing more to do");
        } else {
            for (final Reference ref : dsRefs) {
                ManagedObjectReference mor = tempMKToMorMap.get(ref.getModelKey().getKey());
                try {

                    String referenceName =
                            (String) session.retrieve(ref.getModelKey(), BaseCoreEntity.PropertyName._name.name())
                                    .get();

                    if (referenceName == null) {
                        logger.info("Could not find name for object {} {}", mor.getValue(),
                                ref.getModelKey());
                        // A datastore with no stored name gets no link but stays in dsRefs. The
                        // link count then falls short, so the next run rebuilds again.
                        continue;
                    }
                    String linkGuid =
                            VMwareModelUtils.getLinkObjectGuid(hostRef.getModelKey(), ref.getModelKey());
                    Reference linkRef =
                            sessionUtils.createRefWithName(customerId, linkGuid, ObjectType.HOST_DATASTORE_LINK,
                                    vendorObj.getMor().getValue() + " - " + mor.getValue());
                    dsLinkRefs.add(linkRef);

                    session.store(linkRef.getModelKey().getCustomerId(),
                            BaseCoreEntity.PropertyName._canonical.name(),
                            (getDatastoreLink(linkRef.getModelKey(), hostRef, ref, referenceName)),
                            debugContext);

                } catch (Exception e) {
                    Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                    throw new RuntimeException(e);
                }
                logger.debug("Adding datastore {} to host {}", mor.getValue(), vendorObj.getName());
            }

            // Both sets are replaced only in the rebuild branch; the unchanged branch keeps the
            // stored sets.
            dataObject.setDatastoreLinks(dsLinkRefs);
            dataObject.setDatastores(dsRefs);
        }
    }

    /**
     * Clears the witness flag when config or vSAN host config is missing or vSAN is disabled. It
     * then keeps the current cluster if that cluster still lists the host. Otherwise it scans
     * every stored cluster, and the first one listing the host GUID wins and also clears the
     * witness flag. With no match the host ends up with no cluster.
     */
    private void updateCluster() throws Exception {
        HostData dataObj = coreObj.getDataObject();
        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();

        if (objIsNull(vendorObj.getConfig(), "host config")
                || objIsNull(vendorObj.getConfig().getVsanHostConfig(), "vsan host config") == true) {
            dataObj.setWitness(false);
        } else if (vendorObj.getConfig().getVsanHostConfig().isEnabled() == false) {
            dataObj.setWitness(false);
        }

        ModelKey oldClusterKey = null;
        if (null != dataObj.getCluster()) {
            oldClusterKey = dataObj.getCluster().getModelKey();
            Cluster cluster =
                    (Cluster) session.get(oldClusterKey, BaseCoreEntity.PropertyName._canonical.name())
                            .get();

            // Reusing the previous cluster avoids loading every cluster when membership has not
            // changed.
            if (null != cluster && true == isHostWithinCluster(cluster, dataObj)) {
                dataObj.setCluster(Reference.createCanonicalRef(cluster));
                dataObj.setWitness(false);
                return;
            }
        }

        // Cleared before the scan so a host found in no cluster ends with a null cluster, not a
        // stale one.
        dataObj.setCluster(null);

        Iterable<ModelKey> modelKeys =
                session.getAllModelKeys(customerId, ObjectType.CLUSTER,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        // With no clusters stored, the host keeps the null cluster set just above.
        if (NullOrEmpty.isTrue(modelKeys)) {
            return;
        }

        for (ModelKey clusterKey : modelKeys) {
            // The previous cluster was already checked above and found not to contain the host.
            if (clusterKey.equals(oldClusterKey)) {
                continue;
            }

            Cluster cluster =
                    (Cluster) session.get(clusterKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (null != cluster && true == isHostWithinCluster(cluster, dataObj)) {
                dataObj.setCluster(Reference.createCanonicalRef(cluster));
                dataObj.setWitness(false);
                break;
            }
        }

    }

    /**
     * Membership is decided by object GUID equality against the cluster's host references. A
     * cluster with no hosts returns false.
     */
    private boolean isHostWithinCluster(Cluster cluster, HostData host) {
        for (Reference reference : cluster.getHosts()) {
            if (host.getObjectGuid().equals(reference.getObjectGuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies summary data onto the host. Nothing happens without a summary. Runtime data sets
     * power state, connection state, maintenance mode, the model key and manager when absent, and
     * connection event messages. Hardware data sets CPU, memory, service tag, vendor and model.
     */
    private void mapHostConfig(String managerId) {

        ServerRuntime srt = new ServerRuntime();
        HostData dataObj = this.coreObj.getDataObject();
        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();
        final HostListSummary summary = vendorObj.getSummary();

        if (!objIsNull(summary, "summary")) {

            // Product stays null when config is null, so both checks below guard the same chain.
            final AboutInfo product = summary.getConfig() != null ? summary.getConfig().getProduct() : null;
            if (!objIsNull(summary.getConfig(), "config") && !objIsNull(product, "product")) {
                dataObj.setOsFullName(product.getFullName());
                dataObj.setVersion(product.getVersion());
            }

            if (!objIsNull(summary.getRuntime(), "runtime")) {

                if (!objIsNull(summary.getRuntime().getPowerState(), "power state"))
                    srt.setPowerState(summary.getRuntime().getPowerState().value());

                if (!objIsNull(summary.getRuntime().getConnectionState(), "connection state")) {
                    // Only the three known states are mapped. Any other value leaves the previous
                    // connection state in place.
                    switch (summary.getRuntime().getConnectionState()) {
                        case CONNECTED:
                            dataObj.setConnectionState(HostConnectionState.CONNECTED);
                            break;
                        case NOTRESPONDING:
                            dataObj.setConnectionState(HostConnectionState.NOTRESPONDING);
                            break;
                        case DISCONNECTED:
                            dataObj.setConnectionState(HostConnectionState.DISCONNECTED);
                            break;
                        default:
                            break;
                    }
                }

                // Created here when missing because the log lines below and later references
                // dereference the model key.
                if (dataObj.getModelKey() == null) {
                    dataObj.setModelKey(this.sessionUtils.getOrCreateModelKey(customerId,
                            dataObj.getObjectGuid(), ObjectType.HOST));
                }

                // The manager is assigned once and kept on later runs; the log line therefore
                // prints a null manager.
                if (dataObj.getManager() == null) {
                    logger.info("Setting manager - {} to host - {} with modelkey - {}",
                            dataObj.getManager(), dataObj.getObjectGuid(), dataObj.getModelKey().getKey());
                    dataObj.setManager(getManagerReference(managerId,
                            customerId, ObjectType.VC_MANAGER));
                }

                // Event messages are produced only for hosts that have management devices; others
                // are just logged.
                if (!dataObj.getManagementDevices().isEmpty()) {
                    logger.info(
                            "Getting event sdms for host - {} with modelkey - {} and state - {} for manager - {}",
                            dataObj.getObjectGuid(), dataObj.getModelKey().getKey(), dataObj
                            .getConnectionState().getName(), dataObj.getManager().getModelKey().getKey());
                    sdms.addAll(ProgramUtils.getHostConnectionStateOpenCloseEventSdms(dataObj));
                } else {
                    logger.info("No management devices exist in host - {} with modelkey - {}",
                            dataObj.getObjectGuid(), dataObj.getModelKey().getKey());
                }

                if (summary.getRuntime().isInMaintenanceMode()) {
                    dataObj.setMaintenanceMode(HostMaintenanceMode.INMAINTENANCEMODE);
                } else {
                    dataObj.setMaintenanceMode(HostMaintenanceMode.NOTINMAINTENANCEMODE);
                }
            }

            // Set whenever a summary exists, so a summary without runtime still replaces the old
            // runtime with an empty ServerRuntime.
            dataObj.setRuntime(srt);

            if (!objIsNull(summary.getHardware(), "hardware")) {

                // An existing CPUInfo is reused so fields not set here keep their values.
                CPUInfo cpuInfo = dataObj.getCpuInfo();
                if (cpuInfo == null) {
                    cpuInfo = new CPUInfo();
                }
                cpuInfo.setCpuCores((int) summary.getHardware().getNumCpuCores());
                cpuInfo.setCpuSockets((int) summary.getHardware().getNumCpuPkgs());
                dataObj.setCpuInfo(cpuInfo);

                // Bytes to megabytes: 68719476736 / 1048576 = 65536 MB.
                dataObj.setMemoryMB((int) (summary.getHardware().getMemorySize() / (1024 * 1024)));

                if (false == objIsNull(summary.getHardware().getOtherIdentifyingInfo(),
                        "otherIdentifyingInfo")) {
                    for (HostSystemIdentificationInfo info : summary.getHardware()
                            .getOtherIdentifyingInfo()) {
                        // The first identifier whose type key is "ServiceTag" wins; later ones are
                        // ignored.
                        if ("ServiceTag".equals(info.getIdentifierType()
                                .getKey())) {
                            dataObj.setServiceTag(info.getIdentifierValue());
                            logger.info("Setting serviceTag {} for Host {}", info.getIdentifierValue(),
                                    dataObj.getName());
                            break;
                        }
                    }
                }

                // The vendor string is normalized through VendorType before storing.
                dataObj.setVendor(VendorType.getNormalizedVendorName(summary.getHardware().getVendor()));
                dataObj.setModel(summary.getHardware().getModel());
            }
        }
    }

    /**
     * Creates or reloads one Vmknic per host virtual nic, using a GUID built from the server GUID
     * and device name, so reruns update the same objects. Returns an empty list when config or
     * network info is missing. Each nic starts as MANAGEMENT, OTHER, UP and connected, then gets
     * its distributed port, port group and IP addresses.
     */
    private List<Vmknic> createHostVmknics(final Reference serverRef, IServer server,
            Map<String, Set<Reference>> dvpgNicRefs, Map<String, Set<Reference>> stdPgNicRefs,
            Map<String, String> standardPgNamePgKey) throws Exception {
        List<Vmknic> nics = new ArrayList<>();
        com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();
        if (objIsNull(coreObj.getVendorObject().getConfig(), "config")
                || objIsNull(coreObj.getVendorObject().getConfig().getNetwork(), "config.network")) {
            logger.warn("No Network information for {}", ((HostData) coreObj.getDataObject())
                    .getObjectGuid());
            return nics;
        }

        final HostNetworkInfo networkInfo = vendorObj.getConfig().getNetwork();
        // ifIndex follows the order of the vnic list: vmk0 then vmk1 get 0 and 1.
        int i = 0;
        for (HostVirtualNic hostVirtualNic : networkInfo.getVnic()) {
            String vmknicGuid =
                    ProgramFunctions.getServerNetworkInterfaceObjectGuid(server.getObjectGuid(),
                            hostVirtualNic.getDevice());

            Vmknic nic =
                    (Vmknic) this.sessionUtils.getOrCreateObject(customerId, vmknicGuid, ObjectType.VMKNIC,
                            BaseCoreEntity.PropertyName._canonical.name());
            nic.setNicType(VmknicType.MANAGEMENT);
            nic.setNicId(hostVirtualNic.getDevice());
            nic.setServer(serverRef);
            nic.setName(ProgramFunctions.getServerNetworkInterfaceName(server.getName(), nic.getNicId()));
            nic.setAssetIdentifier(nic.getName());
            nic.setIfType(NetworkInterfaceType.ETHERNET);
            nic.setIfIndex(i++);
            nic.setInterfaceName(nic.getNicId());
            nic.setManager(server.getManager());

            String mac = null;
            // -1 marks an unknown MTU when the spec has none; mac likewise stays null without a
            // spec.
            int mtu = -1;
            HostIpConfig ipConfig = null;

            if (hostVirtualNic.getSpec() != null) {
                mac = hostVirtualNic.getSpec().getMac();

                if (hostVirtualNic.getSpec().getMtu() != null) {
                    mtu = hostVirtualNic.getSpec().getMtu();
                }
                ipConfig = hostVirtualNic.getSpec().getIp();
            }

            nic.setMtu(mtu);
            nic.setPhysicalAddress(mac);
            nic.setConnected(true);
            nic.setOperationalStatus(OperationalStatus.OTHER);
            nic.setAdministrativeStatus(AdministrativeStatus.UP);

            // updateDVPort reads getSpec() directly, so it relies on the spec being present.
            updateDVPort(nic, hostVirtualNic);

            updateSwitchPortGroup(nic, hostVirtualNic, dvpgNicRefs, stdPgNicRefs, standardPgNamePgKey);

            Set<IpAddress> ips = new HashSet<>();

            // mapping ipv4 addresses
            if (ipConfig != null && NullOrEmpty.isFalse(ipConfig.getIpAddress())) {
                // Management addresses are marked as endpoint addresses.
                final IpAddress ipV4 = IpAddress.create(ipConfig.getIpAddress(), ipConfig.getSubnetMask());
                // Only the IPv4 address is tagged ENDPOINT; IPv6 addresses below are added without
                // a type.
                ipV4.setIpAddressType(IPAddressType.ENDPOINT);
                ips.add(ipV4);
            }

            // mapping ipv6 addresses
            if (ipConfig != null && ipConfig.getIpV6Config() != null) {
                HostIpConfigIpV6AddressConfiguration ipv6Config = ipConfig.getIpV6Config();
                // Each IPv6 address keeps its own prefix length, for example fe80::1 with prefix
                // 64.
                ips.addAll(ipv6Config.getIpV6Address().stream()
                        .map(ipConfigIpV6Address -> (IpAddress.create(ipConfigIpV6Address.getIpAddress(),
                                ipConfigIpV6Address.getPrefixLength()))).collect(Collectors.toList()));
            }

            // Replaces the nic's address set with exactly the addresses found in this pass.
            nic.setIpAddresses(ips);

            logger.debug("Data Object {} Adding Device -> NIC index {} mac {} Device Id {} Label {}",
                    ((HostData) coreObj.getDataObject()).getObjectGuid(), nic.getIfIndex(),
                    nic.getPhysicalAddress(), nic.getNicId(), nic.getInterfaceName());
            nics.add(nic);
        }

        // An empty result is only logged; doMap then stores no nics and leaves the vmknic set
        // empty.
        if (nics.isEmpty()) {
            logger.warn("No NICs found for object {} ", ((HostData) coreObj.getDataObject())
                    .getObjectGuid());
        }

        return nics;
    }

    /**
     * Resolves the host's "Network"-typed MORs to stored standard port groups. The GUID is built
     * from the manager id, host MOR and key. Groups not found in the session are skipped. When two
     * groups share a network label, the later key overwrites the earlier in the name map.
     */
    private void populateStandardPortGroupMaps(final com.pelvanix.model.vmware.vcenter.HostSystem host,
            Map<String, String> standardPgNamePgKey, Map<String, StandardPortgroupData> standardPgKeyPg)
                    throws Exception {
        List<String> standardPgKeys =
                host.getNetwork().stream()
                .filter(mor -> mor.getType().equals("Network"))
                .map(mor -> mor.getValue()).collect(Collectors.toList());

        for (final String standardPgKey : standardPgKeys) {
            String standardPgGuid =
                    VMwareModelUtils.getStandardPortGroupGuid(host.getManagerId(), host.getMor()
                            .getValue(), standardPgKey);

            final StandardPortgroupData standardPg =
                    (StandardPortgroupData) sessionUtils
                    .get(customerId, standardPgGuid, ObjectType.STANDARD_PORT_GROUP,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

            if (standardPg != null) {
                standardPgNamePgKey.put(standardPg.getNetworkLabel(), standardPgKey);
                standardPgKeyPg.put(standardPgKey, standardPg);
            }
        }
    }

    /**
     * A blank port-group name selects the distributed path, which references the DVPG from the
     * prefixed port-group key. Otherwise the name is looked up in the standard map. In both paths
     * the nic gets a switch-port-group reference from manager, host MOR and key, and its reference
     * is added to the matching GUID bucket.
     */
    private void updateSwitchPortGroup(final Vmknic nic, HostVirtualNic hostVirtualNic,
            Map<String, Set<Reference>> dvpgNics, Map<String, Set<Reference>> stdPgNics,
            Map<String, String> standardPgNamePgKey) {
        final com.pelvanix.model.vmware.vcenter.HostSystem hostSystem =
                (com.pelvanix.model.vmware.vcenter.HostSystem) coreObj.getVendorObject();
        String hostMor = hostSystem.getMor().getValue();
        final Reference nicRef =
                this.sessionUtils
                .createRef(customerId, nic.getObjectGuid(), ObjectType.VMKNIC);

        // Blank after trimming means the nic hangs off a distributed port group instead of a
        // standard one.
        final boolean isDVPG = hostVirtualNic.getPortgroup().trim().equals("");
        String managerId = hostSystem.getManagerId();

        if (isDVPG) {
            DistributedVirtualSwitchPortConnection distributedVirtualPort =
                    hostVirtualNic.getSpec().getDistributedVirtualPort();

            // Without a distributed port connection the nic keeps no port-group references at all.
            if (distributedVirtualPort == null) {
                logger.error("distributedVirtualPort is null for {}, {}", nic.getObjectGuid(),
                        ((HostData) coreObj.getDataObject()).getObjectGuid());
                return;
            }
            // The prefixed key feeds both the DVPG GUID and the switch-port-group GUID, so both
            // must use the same form.
            String portGroupKey =
                    VMwareModelUtils
                    .appendPortKeyPrefix(distributedVirtualPort.getPortgroupKey());

            nic.setStandardPortgroupType(false);
            String dvpgGuid = VMwareModelUtils.getObjectGuid(portGroupKey, managerId);
            nic.setDistributedVirtualPortgroup(this.sessionUtils.createRef(customerId, dvpgGuid,
                    ObjectType.DVPG));
            // Groups nic references per DVPG GUID, creating the bucket on first use.
            Set<Reference> nicRefs = dvpgNics.get(dvpgGuid);
            if (nicRefs == null) {
                nicRefs = new HashSet<>();
                dvpgNics.put(dvpgGuid, nicRefs);
            }
            nicRefs.add(nicRef);
            String spgGuid =
                    ProgramFunctions.getSwitchPortGroupGuid(managerId, hostMor, portGroupKey);
            nic.setSwitchPortGroup(this.sessionUtils.createRef(customerId, spgGuid,
                    ObjectType.SWITCH_PORT_GROUP));
        } else {
            String portGroupName = hostVirtualNic.getPortgroup();
            String portGroupKey = standardPgNamePgKey.get(portGroupName);
            // An unknown label, for example a group not yet stored, leaves the nic's port-group
            // fields untouched.
            if (null != portGroupKey) {
                String stdPgGuid =
                        VMwareModelUtils.getStandardPortGroupGuid(managerId, hostMor, portGroupKey);
                nic.setStandardPortgroup(this.sessionUtils.createRef(customerId, stdPgGuid,
                        ObjectType.STANDARD_PORT_GROUP));
                nic.setStandardPortgroupType(true);

                Set<Reference> nicRefs = stdPgNics.get(stdPgGuid);
                if (nicRefs == null) {
                    nicRefs = new HashSet<>();
                    stdPgNics.put(stdPgGuid, nicRefs);
                }
                nicRefs.add(nicRef);

                String spgGuid =
                        ProgramFunctions.getSwitchPortGroupGuid(managerId, hostMor, portGroupKey);
                nic.setSwitchPortGroup(this.sessionUtils.createRef(customerId, spgGuid,
                        ObjectType.SWITCH_PORT_GROUP));

            }
        }
    }

    /**
     * Builds neighbor entries from pnic hints, using CDP data when present and LLDP otherwise.
     * Hints lacking a local device, remote port or remote device are skipped. The resulting set
     * replaces the host's neighbors. With no hints at all it returns early and the existing
     * neighbors are kept.
     */
    private void updateNeighborInfo() {
        final HostData host = (HostData) coreObj.getDataObject();
        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();

        if (NullOrEmpty.isTrue(vendorObj.getPnicHints())) {
            logger.warn("No pnicHints for {}", ((HostData) coreObj.getDataObject()).getObjectGuid());
            return;
        }

        final Set<DeviceNeighborInfo> neighbors = Sets.newHashSet();

        for (PhysicalNicHintInfo pnicHintInfo : vendorObj.getPnicHints()) {

            String localPortId = pnicHintInfo.getDevice();
            if (NullOrEmpty.isTrue(localPortId)) {
                logger.warn("No local port info for {}", ((HostData) coreObj.getDataObject())
                        .getObjectGuid());
                continue;
            }

            PhysicalNicCdpInfo cdpInfo = pnicHintInfo.getConnectedSwitchPort();
            LinkLayerDiscoveryProtocolInfo lldpInfo = pnicHintInfo.getLldpInfo();
            if (cdpInfo == null && lldpInfo == null) {
                logger.warn("No ConnectedSwitchPort info for {} on {}", pnicHintInfo.getDevice(),
                        ((HostData) coreObj.getDataObject()).getObjectGuid());
                continue;
            }

            String remotePortId = null;
            String remoteDevId = null;

            if (cdpInfo != null) {
                if (NullOrEmpty.isTrue(cdpInfo.getPortId())) {
                    logger.warn("No remote portid  for {} on {}", pnicHintInfo.getDevice(),
                            ((HostData) coreObj.getDataObject()).getObjectGuid());
                    continue;
                }
                // The CDP port id is converted to a port entity id. System name is preferred over
                // device id for the remote device.
                remotePortId = CiscoUtils.getCiscoCatalystPortEntityId(cdpInfo.getPortId());
                if (NullOrEmpty.isTrue(cdpInfo.getSystemName()) && NullOrEmpty.isTrue(cdpInfo.getDevId())) {
                    logger.warn("No remote device name for {} on {}", pnicHintInfo.getDevice(),
                            ((HostData) coreObj.getDataObject()).getObjectGuid());
                    continue;
                }

                remoteDevId =
                        NullOrEmpty.isFalse(cdpInfo.getSystemName()) ? cdpInfo.getSystemName()
                                : cdpInfo.getDevId();
            } else {
                /*
                 * 1. get PortId from portId top-level attribute 2. get System System Name from parameter
                 * list("Key":"System Name") 3. get Port Description from parameter list("Key":
                 * "Port Description"). use this only if above cannot be entityId 4. Default to portId
                 */

                if (NullOrEmpty.isFalse(lldpInfo.getPortId())) {
                    // The top-level LLDP port id is used only when non-empty; the parameter list
                    // can still override it below.
                    remotePortId = CiscoUtils.getCiscoCatalystPortEntityId(lldpInfo.getPortId());
                }

                for (KeyAnyValue item : lldpInfo.getParameter()) {
                    if ("System Name".equals(item.getKey())) {
                        // If "System Name" appears more than once, the last value wins.
                        remoteDevId = (String) item.getValue();
                    } else if ("Port Description".equals(item.getKey())) {
                        String remotePortIdDesc = (String) item.getValue();
                        // "Port Description" fills in a missing port id, or replaces a numeric
                        // one. Port id "17" with description "Gi1/0/17" yields "Gi1/0/17", while a
                        // non-numeric port id keeps its converted value.
                        if (remotePortId == null) {
                            remotePortId = remotePortIdDesc;
                        } else if (NumberUtils.isNumber(lldpInfo.getPortId())) { // prefer this
                                                                                 // over
                                                                                 // numerical portId
                            remotePortId = remotePortIdDesc;
                        }
                    }
                }
                if (remotePortId == null) {
                    logger.warn("No remote portid  for {} on {}", pnicHintInfo.getDevice(),
                            ((HostData) coreObj.getDataObject()).getObjectGuid());
                    continue;
                }
                if (remoteDevId == null) {
                    logger.warn("No remote device name for {} on {}", pnicHintInfo.getDevice(),
                            ((HostData) coreObj.getDataObject()).getObjectGuid());
                    continue;
                }

            }

            DeviceNeighborInfo deviceNeighborInfo = new DeviceNeighborInfo();
            deviceNeighborInfo.setLocalPortId(localPortId);
            deviceNeighborInfo.setNeighborPortId(remotePortId);
            deviceNeighborInfo.setDeviceId(remoteDevId);
            logger.info("Adding neighbor info {} to host {}", deviceNeighborInfo, host.getName());
            neighbors.add(deviceNeighborInfo);
        }

        // Entries are collected in a set, so identical neighbor records from several hints
        // collapse into one.
        host.setNeighbors(neighbors);
    }

    /**
     * Creates or reloads one PNIC switch port per physical NIC, keyed by manager id, host vendor
     * id and device. It then sets speed, status and MTU, stores the port and adds its canonical
     * reference to the host. A failure on one NIC is logged and the loop moves on to the next.
     */
    private void updatePnicSwitchPorts(final Reference hostRef) {
        logger.debug("Updating PnicSwitchPorts");
        final HostData host = (HostData) coreObj.getDataObject();
        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();

        if (objIsNull(coreObj.getVendorObject().getConfig(), "config")
                || objIsNull(coreObj.getVendorObject().getConfig().getNetwork(), "config.network")) {
            logger.warn("No Network information for {}", ((HostData) coreObj.getDataObject())
                    .getObjectGuid());
            return;
        }

        final HostNetworkInfo networkInfo = vendorObj.getConfig().getNetwork();
        for (final PhysicalNic pnic : networkInfo.getPnic()) {
            try {
                String pnicId = pnic.getDevice();
                String hostPnicSwitchPortGuid =
                        ProgramFunctions
                        .getHostPnicSwitchPortGuid(
                                ((com.pelvanix.model.vmware.vcenter.HostSystem) coreObj
                                        .getVendorObject()).getManagerId(), host.getVendorId(), pnicId);
                SwitchPort sp =
                        (SwitchPort) this.sessionUtils.getOrCreateObject(customerId, hostPnicSwitchPortGuid,
                                ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
                sp.setSwitchPortType(ISwitchPortBase.SwitchPortType.PNIC);
                sp.setObjectSubTypesEnum(new ObjectType[] {ObjectType.PNIC});
                sp.setName(ProgramFunctions.getServerNetworkInterfaceName(host.getName(), pnicId));
                sp.setPhysicalAddress(pnic.getMac());
                PhysicalNicLinkInfo linkSpeed = pnic.getLinkSpeed();
                if (linkSpeed != null) {
                    // A positive speed is converted from Mb/s to bits per second: 1000 Mb becomes
                    // 1,000,000,000. A zero speed leaves the speed unset but still marks the port
                    // UP.
                    if (linkSpeed.getSpeedMb() > 0) {
                        sp.setIfSpeed(linkSpeed.getSpeedMb() * 1000 * 1000L);
                        sp.setIfSpeedStatus(IfSpeedStatus.SET);
                    }
                    sp.setOperationalStatus(OperationalStatus.UP);
                    sp.setAdministrativeStatus(AdministrativeStatus.UP);
                } else {
                    // No link-speed info is treated as a down port with unknown admin state.
                    sp.setOperationalStatus(OperationalStatus.DOWN);
                    sp.setAdministrativeStatus(AdministrativeStatus.UNKNOWN);
                }
                sp.setObjectGuid(hostPnicSwitchPortGuid);

                // The config and network were checked above, which getPnicMTU needs because it
                // dereferences them without checks.
                int mtu = getPnicMTU(pnic.getKey(), (com.pelvanix.model.vmware.vcenter.HostSystem) coreObj
                        .getVendorObject());

                // -1 from getPnicMTU means no proxy switch carries this NIC, and the MTU is left
                // as it was.
                if (mtu > 0) {
                    sp.setMtu(mtu);
                }

                sp.setDevice(hostRef);
                if (null != host.getManager()) {
                    sp.setManager(host.getManager());
                }
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                Reference canonicalRef = Reference.createCanonicalRef(sp);
                host.addPnicSwitchPort(canonicalRef);
            } catch (Exception ex) {
                logger.error("Exception occurred", ex);
            }
        }
    }

    /**
     * Returns the MTU of the first proxy switch whose pnic list contains the key, or -1 when none
     * does. Null proxy-switch entries are skipped.
     */
    private int getPnicMTU(String nicKey, final com.pelvanix.model.vmware.vcenter.HostSystem host) {
        Optional<HostProxySwitch> sop =
                FluentIterable.from(host.getConfig().getNetwork().getProxySwitch()).firstMatch(
                        new Predicate<HostProxySwitch>() {
                            @Override
                            public boolean apply(HostProxySwitch proxySwitch) {
                                if (proxySwitch == null)
                                    return false;
                                if (proxySwitch.getPnic().contains(nicKey)) {
                                    return true;
                                }
                                return false;
                            }
                        });

        if (sop.isPresent())
            return sop.get().getMtu();
        else
            return -1;

    }

    /**
     * For each standard virtual switch, loads or creates its data object, links the standard port
     * groups it lists and stores it. It then replaces the host's switch set and adds an
     * inventory-change message comparing old and new references. An early return on missing data
     * leaves the old set and emits no message. Checked exceptions are wrapped and rethrown.
     */
    private void mapHostVirtualSwitches(Map<String, String> standardPgNamePgKey,
            Map<String, StandardPortgroupData> standardPgKeyPg) {

        try {
            HostData hostData = coreObj.getDataObject();
            final com.pelvanix.model.vmware.vcenter.HostSystem host = coreObj.getVendorObject();
            if (objIsNull(host.getConfig(), "config")
                    || objIsNull(host.getConfig().getNetwork(), "config.network")
                    || objIsNull(host.getConfig().getNetwork().getVswitch(), "config.network.vswitch")) {
                logger.warn("No Host Virtual Switches to map for host {} : {}", host.getMor().getValue(),
                        host.getName());
                return;
            }

            Set<Reference> hostVirtualSwitchRefs = new HashSet<>();

            // Captured before clearing so the inventory-change message can compare the previous
            // references with the new ones.
            Set<Reference> oldHostVirtualSwitchRefs = hostData.getHostVirtualSwitches();
            hostData.setHostVirtualSwitches(Sets.newHashSet());

            for (HostVirtualSwitch vSwitch : host.getConfig().getNetwork().getVswitch()) {
                String vSwitchName = vSwitch.getName();
                HostVirtualSwitchData hvs = getOrCreateHostVirtualSwitchData(host, vSwitchName);
                hvs.setManager(hostData.getManager());
                Reference hvsRef =
                        sessionUtils.createRefWithName(customerId, hvs.getObjectGuid(), ObjectType.HVS,
                                hvs.getName());
                Set<Reference> standardPortgroupRefs = new HashSet<>();
                for (String pgName : vSwitch.getPortgroup()) {
                    // Vswitch port-group entries carry a key prefix.
                    // "key-vim.host.PortGroup-Management Network" becomes "Management Network",
                    // the label used in the name map.
                    pgName = pgName.replace("key-vim.host.PortGroup-", "");
                    String pgKey = standardPgNamePgKey.get(pgName);
                    if (null != pgKey) {

                        StandardPortgroupData stdPg = standardPgKeyPg.get(pgKey);
                        if (stdPg != null) {
                            // The port group is stored only when its virtual-switch reference
                            // changes, avoiding a write on every run.
                            if (!hvsRef.equals(stdPg.getHostVirtualSwitch())) {
                                stdPg.setHostVirtualSwitch(hvsRef);
                                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), stdPg,
                                        debugContext);
                            } else {
                                logger.info("No need to store stdPg as hvsref hasn't changed");
                            }
                            standardPortgroupRefs.add(Reference.createCanonicalRefWithName(stdPg));
                        }
                    }
                }
                // The port-group set is rebuilt, so groups no longer listed by the vswitch are
                // dropped from it.
                hvs.setStandardPortgroups(standardPortgroupRefs);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hvs, debugContext);
                hostVirtualSwitchRefs.add(hvsRef);
            }

            hostData.setHostVirtualSwitches(hostVirtualSwitchRefs);

            sdms.add(inventoryUtils.getInventoryChangeSDM(oldHostVirtualSwitchRefs, hostVirtualSwitchRefs,
                    this.getClass().getName()));
        } catch (Exception e) {
            Throwables.propagate(e);
        }

    }

    /**
     * Derives the switch GUID from manager id, host MOR and switch name, and returns the stored
     * object when one exists. A new one is named "host-switch", for example "esx01-vSwitch0", and
     * references the host. It is not stored here; mapHostVirtualSwitches stores it.
     */
    private HostVirtualSwitchData getOrCreateHostVirtualSwitchData(
            final com.pelvanix.model.vmware.vcenter.HostSystem host, String vSwitchName) throws Exception {

        String vSwitchGuid =
                VMwareModelUtils.getHostVirtualSwitchGuid(host.getManagerId(), host.getMor().getValue(),
                        vSwitchName);

        HostVirtualSwitchData hvs =
                (HostVirtualSwitchData) sessionUtils.get(customerId, vSwitchGuid, ObjectType.HVS,
                        BaseCoreEntity.PropertyName._canonical.name()).get();

        if (hvs != null)
            return hvs;

        String hostGuid =
                VMwareModelUtils.getObjectGuid(host.getMor().getValue(), host.getManagerId());
        hvs = new HostVirtualSwitchData();
        hvs.setObjectGuid(vSwitchGuid);

        hvs.setName(host.getName() + "-" + vSwitchName);
        hvs.addHost(sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST));
        return hvs;
    }

    /**
     * Sets the OS host name from the DNS host name, falling back to the vendor name when that is
     * null or blank. It then sets the primary IP and maps routes and DNS. Without config or
     * network info nothing here changes.
     */
    private void mapNetworking() {
        final com.pelvanix.model.vmware.vcenter.HostSystem vendorObj = coreObj.getVendorObject();

        if (objIsNull(coreObj.getVendorObject().getConfig(), "config")) {
            return;
        }

        if (objIsNull(coreObj.getVendorObject().getConfig().getNetwork(), "config.network")) {
            return;
        }

        final HostNetworkInfo networkInfo = vendorObj.getConfig().getNetwork();

        String hostName = null;

        if (networkInfo.getDnsConfig() != null && networkInfo.getDnsConfig().getHostName() != null) {
            hostName = networkInfo.getDnsConfig().getHostName();
        }

        if (hostName == null || hostName.trim().equals("")) {
            coreObj.getDataObject().setOSHostName(vendorObj.getName());
        } else {
            coreObj.getDataObject().setOSHostName(hostName);
        }

        // The primary IP address is the vendor name itself, which doMap later lowercases for the
        // entity association.
        coreObj.getDataObject().setPrimaryIpAddress(vendorObj.getName());

        // Map routes
        mapRoutes(networkInfo);

        // Map DNS
        mapDns(networkInfo);
    }

    /**
     * Marks routes to drop: broadcast, link-local, multicast or self addresses. A null route fails
     * the precondition check with a NullPointerException.
     */
    private final Predicate<HostIpRouteEntry> skipRoute = input -> {
        Preconditions.checkNotNull(input, "route for predicate empty");
        IpAddress address = IpAddress.create(input.getNetwork(), input.getPrefixLength());

        boolean flag =
                (address.isBroadCast() || address.isLinkLocal() || address.isMulticast() || address
                        .isSelf());
        if (flag) {
            logger.debug(
                    "Data object {} Skipping route as it is unsupported (multicast, broadcast, self, link local) Network {} Prefix Length {}",
                    ((HostData) coreObj.getDataObject()).getObjectGuid(),
                    address.getIpAddress(),
                    address.getPrefixLength());
        }

        return flag;
    };

    /**
     * Separates IPv4 routes from IPv6 ones by the route's network string.
     */
    private final Predicate<HostIpRouteEntry> ipV4Predicate = input -> {
        Preconditions.checkNotNull(input, "route for predicate empty");
        return IpAddress.isIpV4(input.getNetwork());
    };

    /**
     * Builds two independent route configs. The main one takes IPv4 routes from ipRoute and
     * non-IPv4 routes from ipv6Route, both without skipped routes. The VXLAN one takes every route
     * of instances keyed "vxlan", unfiltered and added as IPv4. Each config is replaced only when
     * its source data exists.
     */
    private void mapRoutes(final HostNetworkInfo networkInfo) {
        if (true != objIsNull(networkInfo.getRouteTableInfo(), "config.network.routeTableInfo")) {
            final IpRouteConfig routeConfig = new IpRouteConfig();

            final IpRouteTable routeTable = new IpRouteTable();
            routeConfig.setRouteTable(routeTable);
            for (HostIpRouteEntry route : FluentIterable.from(networkInfo.getRouteTableInfo().getIpRoute())
                    .filter(Predicates.and(Predicates.not(skipRoute), ipV4Predicate))) {
                routeTable.addIpV4Route(mapRoute(routeConfig, route));
            }

            for (HostIpRouteEntry route : FluentIterable.from(networkInfo.getRouteTableInfo().getIpv6Route())
                    .filter(Predicates.and(Predicates.not(skipRoute), Predicates.not(ipV4Predicate)))) {
                routeTable.addIpV6Route(mapRoute(routeConfig, route));
            }
            coreObj.getDataObject().setRouteConfig(routeConfig);
        }

        if (true != objIsNull(networkInfo.getNetStackInstance(), "config.network.netStackInstance")) {
            final IpRouteConfig routeConfig = new IpRouteConfig();
            final IpRouteTable routeTable = new IpRouteTable();
            routeConfig.setRouteTable(routeTable);
            for (final HostNetStackInstance netStackInstance : networkInfo.getNetStackInstance()) {
                // Matched case-insensitively; every other net-stack instance is ignored.
                if (!netStackInstance.getKey().toLowerCase().equals("vxlan")) {
                    continue;
                }

                final HostIpRouteTableConfig routeTableConfig = netStackInstance.getRouteTableConfig();
                if (routeTableConfig == null) {
                    continue;
                }

                final List<HostIpRouteOp> ipRoutes = routeTableConfig.getIpRoute();
                // A null route list under the route table config is treated as empty.
                for (final HostIpRouteOp ipRouteOp : com.pelvanix.common.utils.CollectionUtils.emptyIfNull(ipRoutes)) {
                    routeTable.addIpV4Route(mapRoute(routeConfig, ipRouteOp.getRoute()));
                }
            }
            coreObj.getDataObject().setVxlanRouteConfig(routeConfig);
        }
    }

    /**
     * Copies network and prefix length. Next hop and interface are set only when a gateway exists.
     * For a default route with gateway g, g also becomes the config's default gateway, which
     * setVmknicDefaultGateway later wraps as g/32. With several default routes, the last one
     * mapped wins.
     */
    private IpRouteEntry mapRoute(IpRouteConfig routeConfig, final HostIpRouteEntry route) {

        IpAddress address = IpAddress.create(route.getNetwork(), route.getPrefixLength());
        final IpRouteEntry routeEntry = new IpRouteEntry();

        routeEntry.setPrefixLength(route.getPrefixLength());
        routeEntry.setNetwork(route.getNetwork());

        String gateway = route.getGateway();

        if (true != objIsNull(gateway, "guest.ipStack.ipRouteConfig.ipRoute.gateway")) {
            if (address.isDefault()) {
                routeConfig.setDefaultGateway(gateway);
            }
            routeEntry.setNextHop(gateway);
            routeEntry.setInterfaceName(route.getDeviceName());
        }
        logger.debug("Data object {} Adding {} route prefix {} network {} nextHop {} interface {}",
                ((HostData) coreObj.getDataObject()).getObjectGuid(),
                address.getClass().getSimpleName(),
                routeEntry.getPrefixLength(),
                routeEntry.getNetwork(),
                routeEntry.getNextHop(),
                routeEntry.getInterfaceName());
        return routeEntry;
    }

    /**
     * Without DNS config the host's previous DnsConfig stays. Otherwise the address and
     * search-domain lists are copied into new sets, dropping duplicates.
     */
    private void mapDns(HostNetworkInfo networkInfo) {
        final HostDnsConfig dns = networkInfo.getDnsConfig();
        if (dns != null) {
            final HostData hostData = coreObj.getDataObject();
            final DnsConfig dnsConfig = new DnsConfig();
            dnsConfig.setAcquiredFromDhcp(dns.isDhcp());
            dnsConfig.setDomainName(dns.getDomainName());
            dnsConfig.setIpAddress(new HashSet<String>(dns.getAddress()));
            dnsConfig.setSearchDomain(new HashSet<String>(dns.getSearchDomain()));
            hostData.setDnsConfig(dnsConfig);
        }
    }

    /**
     * Records the connected distributed port key on the nic when a distributed connection with a
     * non-empty key exists. Otherwise it clears any previous virtual port, so a nic moved to a
     * standard port group loses its old one.
     */
    private void updateDVPort(Vmknic nic, final HostVirtualNic hostVirtualNic) {
        final DistributedVirtualSwitchPortConnection distributedVirtualPort =
                hostVirtualNic.getSpec().getDistributedVirtualPort();
        if (distributedVirtualPort != null
                && !NullOrEmpty.isTrue(distributedVirtualPort.getPortKey())) {

            logger.info("DVPort {} for nic {} and host {} ",
                    distributedVirtualPort.getPortKey(),
                    nic.getObjectGuid(),
                    ((HostData) coreObj.getDataObject()).getObjectGuid());
            VirtualPort virtualPort = new VirtualPort();
            virtualPort.setConnectedVirtualPort(distributedVirtualPort.getPortKey());
            nic.setVirtualPort(virtualPort);
        } else {
            logger.info("DistributedVirtualPort object instance is null for nic {} and host{} ",
                    nic.getObjectGuid(),
                    ((HostData) coreObj.getDataObject()).getObjectGuid());
            nic.setVirtualPort(null);
        }
    }
}
