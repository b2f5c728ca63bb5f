/*
 * Turns one virtual machine's ethernet devices and guest network data into stored Vnic entities
 * and links them back to the machine. map drives the flow: it loads the vnics the machine already
 * references, builds fresh ones from the device list in mapDevicesToNics, fills their IP addresses
 * from guest data in mapGuest by comparing against the old ones, stores each vnic with a runtime
 * record, hands both lists to the host port link service, and finally replaces the machine's vnic
 * reference set. Along the way each vnic gets port group, switch port group, virtual port and, for
 * NSX-T or VMC managers, segment links, and segment mapping changes are appended as messages to
 * the caller's list. All methods share the wrapped VirtualMachine, whose data object and vendor
 * object are read repeatedly, so calls must follow map's order: devices before guest data, storage
 * before the reference swap.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.codahale.metrics.Counter;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.VMCVnicL2Mapping;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.DhcpClientConfig;
import com.pelvanix.model.core.DhcpLeaseInfoClient;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IServer;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.NNICL2Mapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerEnforcementPoint;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.model.vmware.vcenter.Description;
import com.pelvanix.model.vmware.vcenter.GuestInfo;
import com.pelvanix.model.vmware.vcenter.GuestNicInfo;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.NetIpConfigInfo;
import com.pelvanix.model.vmware.vcenter.NetIpConfigInfoIpAddress;
import com.pelvanix.model.vmware.vcenter.VirtualDevice;
import com.pelvanix.model.vmware.vcenter.VirtualDeviceBackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualDeviceConnectInfo;
import com.pelvanix.model.vmware.vcenter.VirtualEthernetCard;
import com.pelvanix.model.vmware.vcenter.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualEthernetCardNetworkBackingInfo;
import com.pelvanix.model.vmware.vcenter.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.VirtualMachine;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.store.vmware.vcenter.mapper.util.VMNetworkMappingUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerSegmentVnicMappingUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one VirtualMachine core object and one customer; map is the only public
 * entry point and is meant to be called once per update of that machine.
 */
public class VnicStoreService {

    private static final Logger logger = LoggerFactory.getLogger(VnicStoreService.class);

    /**
     * Counted each time a guest IP without tools-provided prefix could still be turned into an
     * address, either from the old vnic or from the layer 2 network ranges.
     */
    private static final Counter totalNICIPAddressSuccess
        = PelvanixMetrics.counter(PelvanixMetrics.createMetricName(VirtualMachineMapper.class, "totalNICIPAddressSuccess"),
        PelvanixMetrics.DD_REPORTER);
    /**
     * Counted when the guest IP fallback finds no prefix length, so the vnic gets no address from
     * that source.
     */
    private static final Counter totalNICIPAddressFailures
        = PelvanixMetrics.counter(PelvanixMetrics.createMetricName(VirtualMachineMapper.class, "totalNICIPAddressFailures"),
        PelvanixMetrics.DD_REPORTER);

    /**
     * Counted when a vnic flips between having and not having IP addresses, and also when a toggle
     * is suppressed in mapGuest because guest network info is missing.
     */
    private static final Counter nicIpToggles
            = PelvanixMetrics.counter(PelvanixMetrics.createMetricName(VirtualMachineMapper.class, "nicIpToggles"),
            PelvanixMetrics.DD_REPORTER);

    /**
     * Carries both a VirtualMachineData data object and a vCenter VirtualMachine vendor object;
     * nearly every method casts one or the other, so both must be of those types.
     */
    private final VirtualMachine coreObj;
    private final ISession session;
    private final int customerId;
    private final HostPortLinkDataService hostPortLinkDataService;
    private final SessionUtils sessionUtils;
    private final DebugContext debugContext;
    private final VmwareUtils vmwareUtils;
    /**
     * When true, a vnic whose guest data yields no IPs keeps all of its old addresses instead of
     * only the ipfix and NSX-T VIF ones.
     */
    private final boolean ignoreNetworkToggle;

    /**
     * The three object arguments are null-checked up front; customerId is used unchecked as the
     * tenant key for every session read, write and reference.
     */
    public VnicStoreService(@Nonnull VirtualMachine coreObj, @Nonnull ISession session,
                            @Nonnull HostPortLinkDataService hostPortLinkDataService, int customerId,
                            boolean ignoreNetworkToggle) {

        Preconditions.checkNotNull(coreObj, "VirtualMachine");
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(hostPortLinkDataService, "HostPortLinkDataService");
        this.coreObj = coreObj;
        this.session = session;
        this.customerId = customerId;
        this.hostPortLinkDataService = hostPortLinkDataService;
        // Both helpers wrap the same session, so lookups and stores in this class all go through
        // one storage session.
        this.sessionUtils = new SessionUtils(session);
        this.vmwareUtils = new VmwareUtils(session);
        // Passed to every session.store call so stored writes can be traced to this class.
        this.debugContext = DebugContext.create(getClass().getName());
        this.ignoreNetworkToggle = ignoreNetworkToggle;
    }

    /**
     * Returns null because the declared type is Void; any failure in any step, including the
     * precondition checks in mapDevicesToNics, is rethrown as a RuntimeException naming the
     * machine guid.
     */
    public Void map(List<SelfDescribingMessageDO> sdms) {
        try {
            // Filled by updateSwitchPortGroup with the vnic references grouped by distributed or
            // standard port group guid.
            Map<String, Set<Reference>> dvpgNics = new HashMap<>();
            Map<String, Set<Reference>> stdPgNics = new HashMap<>();
            // Every vnic built below points back to the machine through this named reference.
            Reference serverRef = sessionUtils.createRefWithName(customerId, coreObj.getObjectGuid(),
                    ObjectType.VM, ((VirtualMachineData) coreObj.getDataObject()).getName());
            // Read before any new vnic is stored, so these objects still hold the previous IP
            // addresses and links that mapGuest and the host port link service compare against.
            List<Vnic> oldVnics = getVnicFromReference(((VirtualMachineData) coreObj.getDataObject()).getVnics());
            // The sdms list is shared with the caller, so segment add and remove messages created
            // here reach whoever passed it in.
            List<Vnic> newVnics = mapDevicesToNics(serverRef, (IServer) coreObj.getDataObject(), dvpgNics,
                    stdPgNics, sdms);
            // Must run after mapDevicesToNics because it looks vnics up by nicId, and before the
            // store loop so the stored vnics already carry their IPs.
            mapGuest(newVnics, oldVnics);
            Set<String> newNics = Sets.newHashSet();
            Set<Reference> vnicRefs = new HashSet<>();

            for (Vnic vnic : newVnics) {
                newNics.add(vnic.getObjectGuid());
                // Translation entity guids are derived from the vnic's model key, so the same vnic
                // always points at the same go and firewall translation entities.
                String translationEntityGuid = VnicRuntime.getGOTransGuid(vnic.getModelKey().getKey());
                vnic.setGoTransEntity(sessionUtils.createRef(customerId, translationEntityGuid,
                        ObjectType.VNIC_GO_TRANSLATION_ENTITY));
                vnic.setFwTransEntity(sessionUtils.createRef(customerId,
                        VnicRuntime.getFWTransGuid(vnic.getModelKey().getKey()),
                        ObjectType.VNIC_FW_TRANSLATION_ENTITY));
                // Stores the full vnic under the canonical property, replacing what was there for
                // this guid.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vnic, debugContext);
                Reference vnicRef = sessionUtils.createRef(customerId, vnic.getObjectGuid(), ObjectType.VNIC);
                logger.debug("Data Object {} Mapped to Vnic {}", ((VirtualMachineData) coreObj.
                        getDataObject()).getObjectGuid(), vnicRef.getObjectGuid());

                vnicRefs.add(vnicRef);
                // Only creates a runtime record when none exists yet; an existing runtime is left
                // as it is.
                getOrCreateVnicRuntime(vnic);
            }
            // Runs after all vnics are stored so the host port link service sees the final state
            // of the new vnics alongside the old ones.
            mapHostPortLinkData(newVnics, oldVnics);
            // Locks the data object while swapping in the new reference set; vnics that no longer
            // exist on the machine simply drop out of the set.
            synchronized ((VirtualMachineData) coreObj.getDataObject()) {
                ((VirtualMachineData) coreObj.getDataObject()).setVnics(vnicRefs);
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error in Storing nics %s ", coreObj.getObjectGuid()), e);
        }
    }

    /**
     * Loads each referenced vnic's canonical form; references that resolve to nothing are skipped,
     * so the result can be shorter than the input set.
     */
    private List<Vnic> getVnicFromReference(Set<Reference> vnicRefs) throws Exception {
        List<Vnic> vnicObs = Lists.newArrayList();
        for (Reference vnicRef : vnicRefs) {
            Vnic vnic = (Vnic) session.get(vnicRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic != null) {
                vnicObs.add(vnic);
            }
        }
        return vnicObs;
    }

    /**
     * Builds one Vnic per VirtualEthernetCard in the hardware device list, in device order, and
     * fills identity, status, port group, manager, segment and virtual port data on each.
     */
    private List<Vnic> mapDevicesToNics(final Reference serverRef, final IServer server,
                                        Map<String,Set<Reference>> dvpgNics,
                                        Map<String, Set<Reference>> stdPgNics,
                                        List<SelfDescribingMessageDO> sdms) throws Exception {
        List<Vnic> nics = new ArrayList<>();
        // A missing config, hardware or device list throws NullPointerException here, which map
        // wraps, so no vnic is touched for that machine.
        Preconditions.checkNotNull(((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getConfig(),
                "config");
        Preconditions.checkNotNull(((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getConfig().getHardware(),
                "config.hardware");
        Preconditions.checkNotNull(((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getConfig().getHardware().getDevice(),
                "config.hardware.device");

        // Looked up once and reused for every card, since all cards sit on the same host.
        String hostMor = getHost();
        List<VirtualDevice> devices
                = ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getConfig().getHardware().getDevice();

        // Counts only ethernet cards, so ifIndex is the card's position among cards: devices
        // [disk, card A, controller, card B] give card A index 0 and card B index 1.
        int i = 0;
        for (VirtualEthernetCard card : FluentIterable.from(devices).filter(VirtualEthernetCard.class)) {

            // The device key becomes nicId and, with the server guid, the vnic guid, so the same
            // card maps to the same stored vnic across updates.
            String nicDeviceId = String.valueOf(card.getKey());
            String vnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(
                    server.getObjectGuid(), nicDeviceId);

            // An existing vnic is loaded and updated in place, so any field not overwritten below
            // keeps its stored value.
            Vnic vnic = (Vnic) sessionUtils.getOrCreateObject(customerId, vnicGuid, ObjectType.VNIC,
                    BaseCoreEntity.PropertyName._canonical.name());

            Description deviceInfo = card.getDeviceInfo();
            vnic.setModelKey(sessionUtils.getOrCreateModelKey(customerId, vnicGuid, ObjectType.VNIC));
            vnic.setManager(((VirtualMachineData) coreObj.getDataObject()).getManager());
            vnic.setNicId(nicDeviceId);
            vnic.setVirtualMachine(serverRef);
            vnic.setName(ProgramFunctions.getServerNetworkInterfaceName(server.getName(),
                    deviceInfo.getLabel()));
            // The asset identifier is the combined server-and-label name just set above.
            vnic.setAssetIdentifier(vnic.getName());
            vnic.setPhysicalAddress(card.getMacAddress());
            vnic.setIfType(NetworkInterfaceType.ETHERNET);
            vnic.setIfIndex(i++);
            vnic.setInterfaceName(deviceInfo.getLabel());

            VirtualDeviceConnectInfo connectInfo = card.getConnectable();
            // Without connect info the connected flag is not set, so a loaded vnic keeps its
            // previous flag.
            if (connectInfo != null) {
                vnic.setConnected(connectInfo.isConnected());
            }

            // Powered on and connected gives UP, powered on but disconnected or without connect
            // info gives OTHER, and powered off or no runtime gives DOWN.
            if (server.getRuntime() != null && server.getRuntime().isPoweredOn()) {
                vnic.setOperationalStatus(connectInfo != null && connectInfo.isConnected() ?
                        OperationalStatus.UP : OperationalStatus.OTHER);
            } else {
                vnic.setOperationalStatus(OperationalStatus.DOWN);
            }
            logger.info("VnicOperationalStatusUpdate: VM={}, VMPowerState={}, Vnic={}, VnicOperationalStatus={}",
                    server.getModelKey(), server.getRuntime() != null ? server.getRuntime().getPowerState() : null,
                    vnic.getModelKey(),
                    vnic.getOperationalStatus());
            // Port group links are only set when the host is known; a VnicMapException is logged
            // and the card is still mapped, while any other exception fails the whole map call.
            if (hostMor != null) {
                try {
                    updateSwitchPortGroup(vnic, hostMor, card.getBacking(), dvpgNics, stdPgNics);
                } catch (VnicMapException e) {
                    logger.warn(e.getMessage());
                }
            }

            // The manager is fetched for every card; when it is missing the associated managers
            // are left as stored and updatePolicyVnic returns at once.
            VCManager vcManager = vmwareUtils.getVCManagerByRef(
                    ((VirtualMachineData)coreObj.getDataObject()).getManager());
            if (vcManager != null) {
                vnic.setAssociatedManagers(vcManager.getAssociatedManagers());
            }
            // May append segment add or remove messages to sdms; its own exceptions are logged,
            // not rethrown.
            updatePolicyVnic(vnic, card.getBacking(), sdms, vcManager);
            // Runs after setConnected because a disconnected vnic loses its virtual port.
            updateDVPort(vnic, card.getBacking());

            logger.debug("Data Object {} Adding Device -> NIC index {} mac {} Device Id {} Label {}",
                    server.getObjectGuid(), vnic.getIfIndex(),
                    vnic.getPhysicalAddress(), vnic.getNicId(), vnic.getInterfaceName());

            nics.add(vnic);
        }
        // An empty list is still returned and later stored, which clears the machine's vnic
        // references.
        if (nics.isEmpty()) {
            logger.warn("No NICs found for object {} ", server.getObjectGuid());
        }
        return nics;
    }

    /**
     * Populate realized segment id if vnic is attached to a network backed by nsx-t.
     * Create SDM to update the L2 mapping of the vnic.
     *
     * @param vnic vnic to be updated
     * @param backingInfo backing info of vnic obtained from virtual machine device info
     * @param sdms list of sdm to which newly created sdm need to be added
     * @param vcManager vc manager of the virtual machine
     */
    private void updatePolicyVnic(Vnic vnic, VirtualDeviceBackingInfo backingInfo,
                                 List<SelfDescribingMessageDO> sdms, VCManager vcManager) {

        try {
            // Segment handling applies only to managers that are NSX-T with policy or of VMC SDDC
            // type; all others leave the vnic's segment untouched.
            if (vcManager == null || (!ModelUtils.isNsxtWithPolicyVC(vcManager)
                    && vcManager.getSddcType() != VCenterSddcType.VMC)) {
                return;
            }

            // The currently linked segment, read before any change so it can be compared with the
            // newly resolved one.
            Reference associatedSegmentRef = PolicyManagerSegmentVnicMappingUtils
                                                    .getSegmentRefForVnic(vnic);
            ModelKey oldL2ModelKey = null;
            if (associatedSegmentRef != null) {
                oldL2ModelKey = associatedSegmentRef.getModelKey();
            }

            // Only opaque network backings or NSX-T backed distributed port groups yield a segment
            // id; other backings give null.
            String realizedSegmentId = getRealizedSegment(backingInfo, vcManager.getName());
            if (NullOrEmpty.isTrue(realizedSegmentId)) {

                logger.info("Realized segment id is null for vnic: {}, backing network type: {}", vnic.getModelKey(),
                        backingInfo.getClass().getSimpleName());
                if (associatedSegmentRef != null) {
                    logger.info("Removing L2: {} from vnic: {}", vnic.getLayer2Network().getModelKey(),
                            vnic.getModelKey());
                    getOldSegmentRemoveSdm(vnic, sdms);
                    vnic.setLportAttachmentId(null);
                }
                return;
            }

            logger.info("realizedSegmentId: {} for vnic: {} and backing network type: {}", realizedSegmentId,
                    vnic.getModelKey(), backingInfo.getClass().getSimpleName());

            // Records an id association between the vnic and the realized segment id under the
            // manager's name.
            EntityAssociationService entityAssociationService = new EntityAssociationService(session);

            Reference vnicAssocRef = entityAssociationService.add(customerId, vnic.getModelKey(),
                                                                  vcManager.getName(), realizedSegmentId);
            logger.info("Create an IdAssociationEntity {} for VNIC {}", vnicAssocRef.getModelKey(),
                        vnic.getModelKey());

            PolicyManagerMappingFunctions policyManagerMappingFunctions
                    = new PolicyManagerMappingFunctions(session);
            // Segments are looked up per enforcement point address, so without an enforcement
            // point the vnic keeps its old segment.
            PolicyManagerEnforcementPoint enforcementPoint
                    = policyManagerMappingFunctions.getEnforcementPointForVMCVCenter(customerId,
                                                                        vcManager.getObjectGuid());
            if (null == enforcementPoint) {
                logger.warn("No enforcement point found for VC Manager {}", vcManager.getModelKey());
                return;
            }

            //Lookup segments based on opaque network ID
            IdAssociationEntity idAssociationEntity = entityAssociationService.get(customerId, realizedSegmentId,
                    ObjectType.POLICYMANAGER_SEGMENT,
                    enforcementPoint.getIpAddress());
            // The realized segment id has no known segment at this enforcement point, so the vnic
            // is left as it is.
            if (null == idAssociationEntity) {
                logger.info("Policy manager segments not found for opaque network {}, Enforcement Point {}",
                        realizedSegmentId, enforcementPoint.getModelKey());
                return;
            }

            logger.info("Using ID association entity {} for realized segment id",
                    idAssociationEntity.getModelKey());

            // The first associated entity is taken as the new segment.
            Reference newL2 = idAssociationEntity.getAssociatedEntities().iterator().next();
            ModelKey newL2ModelKey = newL2.getModelKey();
            // Nothing changes and no message is queued when the vnic already points at the same
            // segment.
            if (associatedSegmentRef != null && newL2ModelKey.equals(associatedSegmentRef.getModelKey())) {
                logger.info("Vnic  {} already associated with segment {}. Nothing to do.", vnic.getModelKey(),
                        newL2ModelKey);
                return;
            }

            // Must precede setSegmentInVnic, because it reads the vnic's current segment to build
            // the remove message; after the swap it would find the new one.
            getOldSegmentRemoveSdm(vnic, sdms);

            PolicyManagerSegmentVnicMappingUtils.setSegmentInVnic(vnic, oldL2ModelKey, newL2);

            // The vnic is taken out of the old segment's id association only when the segment
            // really changed.
            if (oldL2ModelKey != null && !oldL2ModelKey.equals(newL2ModelKey)) {
                PolicyManagerSegmentVnicMappingUtils.removeVnicFromOldL2IdAssociation(session,
                        vnic.getModelKey(), oldL2ModelKey.getKey(), logger);
            }

            logger.info("Replaced segment {} with segment {} in vnic {}",
                    oldL2ModelKey, newL2.getModelKey(), vnic.getModelKey());

            // Queues the add message for the new segment after the remove message, so consumers
            // see remove then add.
            getNewSegmentAddSdm(vnic, sdms, realizedSegmentId, newL2, newL2ModelKey);
        } catch (Exception e) {
            // Errors are logged and swallowed, so one card's segment failure does not stop the
            // mapping of the machine.
            logger.info("Error while getting VC manager for guid: {}", vcManager.getObjectGuid(), e);
        }
    }

    /**
     * Get realized segment ID for given backing info.
     * @param backingInfo backing info obtained from virtual machine info.
     * @param managerId vc manager ID for which segment to be fetched.
     * @return segment ID
     * @throws ExecutionException execution exception
     * @throws InterruptedException interrupted exception
     */
    private String getRealizedSegment(VirtualDeviceBackingInfo backingInfo, String managerId)
            throws ExecutionException, InterruptedException {

        // An opaque backing's network id is the segment id as is; a distributed port backing needs
        // its port group loaded and checked for NSX-T backing first.
        if (backingInfo instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            VirtualEthernetCardOpaqueNetworkBackingInfo portBacking =
                    ((VirtualEthernetCardOpaqueNetworkBackingInfo) backingInfo);
            return portBacking.getOpaqueNetworkId();
        } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo ethernetCardDistributedVirtualPortBackingInfo =
                    ((VirtualEthernetCardDistributedVirtualPortBackingInfo) backingInfo);
            // The port group guid combines the port group key with the manager id, so the same key
            // under different managers resolves to different port groups.
            String dvpgGuid = VMwareModelUtils.getDVPGPortKeyGuid(
                    ethernetCardDistributedVirtualPortBackingInfo.getPort().getPortgroupKey(), managerId);
            DistributedVirtualPortgroupData dvpg =
                    (DistributedVirtualPortgroupData) sessionUtils.get(customerId, dvpgGuid,
                            ObjectType.DVPG, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A missing port group or one not backed by NSX-T gives null, which updatePolicyVnic
            // treats as no segment.
            if (dvpg != null && PortgroupBackingNetworkType.NSXT.equals(dvpg.getPortgroupBackingNetworkType())) {
                return dvpg.getLogicalSwitchUuid();
            }

            logger.debug("Dvpg is null or non nsxt based. Guid: {}", dvpgGuid);
        }

        return null;
    }

    /**
     * Create sdm for adding mapping for vnic to new segment.
     * @param vnic vnic
     * @param sdms sdm list to which newly created sdm needs to be added
     * @param opaqueNwId opaque network ID
     * @param newL2 new L2 ref
     * @param newL2ModelKey new L2 model key
     */
    private void getNewSegmentAddSdm(Vnic vnic, List<SelfDescribingMessageDO> sdms,
                                     String opaqueNwId, Reference newL2,
                                     ModelKey newL2ModelKey) throws Exception {
        // When the segment can't be loaded no add message is queued, though the vnic already
        // points at it.
        PolicyManagerSegment newSegment = PolicyManagerSegmentVnicMappingUtils.getSegment(
                newL2.getModelKey(), session);
        if (newSegment != null) {
            getSegmentMappingSdm(vnic, newSegment, NNICL2Mapping.NNICL2MappingType.ADD, sdms);
            logger.info("Generated VNIC L2 Mapping Add SDM for opaque network ID : {}, Vnic : {}, Segment : {}",
                    opaqueNwId, vnic.getModelKey(), newL2ModelKey);
        }
    }

    /**
     * Create sdm for removing mapping for associated segment of vnic.
     * @param vnic vnic
     * @param sdms sdm list to which newly created sdm needs to be added
     */
    private void getOldSegmentRemoveSdm(Vnic vnic, List<SelfDescribingMessageDO> sdms) throws Exception {
        // Reads whatever segment the vnic points at right now; no message is queued if there is
        // none or it can't be loaded.
        Reference associatedSegmentRef = PolicyManagerSegmentVnicMappingUtils.getSegmentRefForVnic(vnic);

        if (associatedSegmentRef != null) {

            PolicyManagerSegment oldSegment = PolicyManagerSegmentVnicMappingUtils.getSegment(
                    associatedSegmentRef.getModelKey(), session);
            if (oldSegment != null) {
                getSegmentMappingSdm(vnic, oldSegment, NNICL2Mapping.NNICL2MappingType.REMOVE, sdms);
            }
        }
    }

    private void getSegmentMappingSdm(Vnic vnic, PolicyManagerSegment segment,
                                      NNICL2Mapping.NNICL2MappingType mappingType,
                                      List<SelfDescribingMessageDO> sdms) {
        // The message carries the vnic and segment keys, the segment's vendor id and whether to
        // add or remove the vnic from that segment.
        SelfDescribingMessageDO sdm = PolicyManagerSegmentVnicMappingUtils.prepareUpdateVnicRefsInSegmentSdm(
                vnic.getModelKey(), segment.getModelKey(),
                getClass().getName(), segment.getVendorId(), mappingType);
        sdms.add(sdm);

        logger.info("Created SDM for updating segment {} with VNIC reference : {} and mapping type :{}",
                segment.getModelKey(), vnic.getModelKey(), mappingType);
    }

    /**
     * Builds an SDM carrying the new L2 mapping of the vnic.
     * @return SDM message
     */
    private SelfDescribingMessageDO prepareSDM(Vnic vnic, ModelKey newL2ModelKey) {
        // The new L2 key is only set when given, so a null key yields a payload with no new L2.
        VMCVnicL2Mapping.Builder vmcVnicL2MappingBuilder = VMCVnicL2Mapping.newBuilder();
        if (null != newL2ModelKey) {
            vmcVnicL2MappingBuilder.setNewL2ModelKey(newL2ModelKey.toString());
        }
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        // The vnic guid is the hash key, so messages for one vnic share a key.
        builder.setSourceId(getClass().getName())
                .setCustomerId(customerId)
                .setHashKey(vnic.getObjectGuid())
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .setType("com.pelvanix.model.change.VmcVnicL2Change")
                .addPayloads(vmcVnicL2MappingBuilder.build().toByteString());

        return builder.build();
    }

    /**
     * Returns the host moref value from the vendor runtime, or null when runtime or host is
     * missing; callers treat null as host unknown.
     */
    private String getHost() {
        String hostMor = null;
        if (((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getRuntime() != null
                && ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getRuntime().
                getHost() != null) {
            ManagedObjectReference host = ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).
                    getRuntime().getHost();
            hostMor = host.getValue();
        } else {
            logger.debug("Host info for VM {} unavailable",((VirtualMachineData) coreObj.getDataObject()).getObjectGuid());
        }
        return hostMor;
    }

    /**
     * Keys old and new vnics by nicId so guest entries, which carry device ids, can be matched to
     * both.
     */
    private void mapGuest(List<Vnic> newVnics, List<Vnic> oldVnics) {
        Map<String, Vnic> vnicMap = new HashMap<>();
        Map<String, Vnic> oldVnicMap = new HashMap<>();
        for (Vnic vnic : newVnics) {
            vnicMap.put(vnic.getNicId(), vnic);
        }
        for (Vnic vnic: oldVnics) {
            oldVnicMap.put(vnic.getNicId(), vnic);
        }
        GuestInfo guest = ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getGuest();
        // Without guest info the vnics keep whatever IPs they loaded with.
        if (guest == null) {
            return;
        }
        // Guest NIC entries present means tools data is used; otherwise only externally learned
        // addresses are kept.
        if (NullOrEmpty.isFalse(guest.getNet())) {
            String guestIP = guest.getIpAddress();
            mapNicInfo(guest.getNet(), vnicMap, oldVnicMap, guestIP);
        } else {
            // Keeps only IPv4 addresses sourced from ipfix or NSX-T VIF, dropping any that came
            // from guest tools.
            for (Vnic vnic : newVnics) {
                Set<IpAddress> ipAddresses = Sets.newHashSet();
                for (IpAddress address : vnic.getIpAddresses()) {
                    if (address instanceof IpV4Address && address.getSource() != null &&
                            (address.getSource() == IpAddress.IpAddressSource.ipfix ||
                                    address.getSource() == IpAddress.IpAddressSource.vifNsxt)) {
                        ipAddresses.add(address);
                    }
                }
                // If the toggle-ignore setting applies and the VM is powered on but nothing
                // survives the filter, the vnic keeps its addresses rather than being emptied.
                if (VMNetworkMappingUtils.shouldIgnoreVMNetworkToggle(customerId, session)
                        && VMNetworkMappingUtils.isVMPoweredOn(((com.pelvanix.model.vmware.vcenter.VirtualMachine)coreObj.getVendorObject()).getRuntime())
                        && ipAddresses.isEmpty()) {
                    logger.warn("Ignoring VNIC address toggle due to no VMTools info for Vnic {}",
                            vnic.getModelKey());
                    nicIpToggles.inc();
                    // Returning here ends the whole loop, so this vnic and all later ones in the
                    // list keep their current addresses.
                    return;
                }
                logger.info("Setting ipAddresses [{}] in vnic [{}]", ipAddresses, vnic.getObjectGuid());
                vnic.setIpAddresses(ipAddresses);
            }
        }
    }

    /**
     * Groups guest NIC entries by device id, then sets each matching vnic's IPs from tools data,
     * the guest IP, or the old vnic depending on what is found and whether the VM is on.
     */
    private void mapNicInfo(List<GuestNicInfo> nicInfos, Map<String, Vnic> nicIdNicMap,
                            Map<String, Vnic> oldVnicMap, String guestIP) {

        // A device can report several guest NIC entries; the multimap collects them all under one
        // device id.
        Multimap<Integer, GuestNicInfo> guestNics = HashMultimap.create();
        for (GuestNicInfo nicInfo : nicInfos) {

            // Entries whose device id has no card in the device list are skipped, so guest data
            // can't create vnics.
            Vnic newVnic = nicIdNicMap.get(String.valueOf(nicInfo.getDeviceConfigId()));

            if (newVnic == null) {
                logger.warn("Skip nic creation ==> NIC with device ID {} does not exist in devices ",
                        nicInfo.getDeviceConfigId());
                continue;
            }
            guestNics.put(nicInfo.getDeviceConfigId(), nicInfo);
        }
        // Power state comes from the data object's runtime here; a missing runtime counts as
        // powered off.
        boolean isVMPoweredOn =
                ((VirtualMachineData) coreObj.getDataObject()).getRuntime() != null
                        && ((VirtualMachineData) coreObj.getDataObject()).getRuntime().isPoweredOn();
        // Vnics with no guest NIC entry are not visited and keep their loaded IPs.
        for (Integer nicId : guestNics.keySet()) {
            Vnic oldVnic = oldVnicMap.get(String.valueOf(nicId));
            Vnic newVnic = nicIdNicMap.get(String.valueOf(nicId));
            Collection<GuestNicInfo> guestNicInfos = guestNics.get(nicId);
            // Uses the raw result, before any retained old addresses are added, for both the
            // toggle metric and the empty check.
            Set<IpAddress> ipAddresses = getIpAddress(guestIP, guestNicInfos, oldVnic, newVnic);
            // Compares the fresh guest-derived set with the stored vnic's addresses, so the metric
            // reflects what the guest reported, not what is kept.
            sendVnicNetworkToggleMetric(ipAddresses, oldVnic);
            if (NullOrEmpty.isTrue(ipAddresses)) {
                logger.info("IP address not found for nicId {}, vm {} and customer {}", nicId,
                        ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), customerId);
                // When the VM is off an empty guest result doesn't clear addresses; the vnic keeps
                // what it loaded with.
                if (!isVMPoweredOn) {
                    logger.info("Skip ip assignment as VM {} is switched off", ((VirtualMachineData) coreObj.getDataObject()).
                            getObjectGuid());
                    continue;
                }

                // A brand new vnic with no guest IPs is left with no addresses set here.
                if (oldVnic != null) {
                    // By default only ipfix and NSX-T VIF addresses survive, so guest tool
                    // addresses vanish when tools stop reporting them.
                    if (!ignoreNetworkToggle) {
                        newVnic.setIpAddresses(getOldVnicIpAddressIpfixAndNsxtVifSource(oldVnic));
                    } else {
                        logger.info("Ignoring network toggle for Vnic {} and retaining all original IP addresses",
                                oldVnic.getModelKey());
                        // With the toggle ignored the old vnic's addresses are reused, or an empty
                        // set when it had none.
                        newVnic.setIpAddresses(NullOrEmpty.isFalse(oldVnic.getIpAddresses())
                                ? oldVnic.getIpAddresses() : Collections.emptySet());
                    }
                }
            } else {
                logger.info("IP addresses {} found for nicId {}, vm {} and customer {}", ipAddresses, nicId,
                        ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), customerId);
                // Old NSX-T VIF addresses are merged into the tools result, so tools reporting
                // doesn't drop them.
                if (oldVnic != null) {
                    ipAddresses.addAll(getIpsToRetainWithVmTools(oldVnic));
                }
                newVnic.setIpAddresses(ipAddresses);
            }
        }
    }

    /**
     * Collects addresses across all guest entries for one device; the guest IP fallback only runs
     * while nothing has been found, so once tools data gives an address later entries can't add
     * the guest IP.
     */
    private Set<IpAddress> getIpAddress(String guestIP, Collection<GuestNicInfo> guestNicInfos, Vnic oldVnic,
                                        Vnic newVnic) {
        Set<IpAddress> ipAddresses = Sets.newHashSet();
        for (GuestNicInfo nicInfo : guestNicInfos) {

            NetIpConfigInfo ipConfig = nicInfo.getIpConfig();
            if (ipConfig != null && ipConfig.getIpAddress() != null) {
                // Only IPv4 tools addresses are added; IPv6-only ip config leaves the set empty
                // and lets the guest IP fallback run.
                ipAddresses.addAll(getIpAddressFromVmTools(newVnic, nicInfo, ipConfig));
            }

            //getting Ip from guest Ip
            if (NullOrEmpty.isTrue(ipAddresses) && NullOrEmpty.isFalse(guestIP)) {
                // The fallback prefers the prefix the old vnic stored for the same address, then
                // the widest matching layer 2 network.
                ipAddresses.addAll(getIpAddressFromGuestIp(guestIP, nicInfo.getDeviceConfigId(), oldVnic, newVnic));
            }

            // Logged per guest entry, so a device with several empty entries logs several times.
            if (NullOrEmpty.isTrue(ipAddresses)) {
                logger.info("Unable to find ip address for vnic {}, vm {} and customerId {}", newVnic.getObjectGuid(),
                        ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), customerId);
            }
        }

        return ipAddresses;
    }

    /**
     * Returns the IPv4 addresses of the old vnic that came from the NSX-T VIF source.
     */
    private Set<IpAddress> getIpsToRetainWithVmTools(@Nonnull Vnic oldVnic) {
        // Only NSX-T VIF addresses are kept, since tools-reported addresses are already in the
        // fresh set they join.
        Set<IpAddress> ipAddresses = Sets.newHashSet();
        oldVnic.getIPv4Addresses()
                .stream()
                .filter(ipAddress ->  ipAddress != null
                            && ipAddress.getSource() == IpAddress.IpAddressSource.vifNsxt)
                .forEach(ipAddresses::add);
        return ipAddresses;
    }

    /**
     * Returns the IPv4 addresses of the old vnic that came from the IPFIX or NSX-T VIF source.
     */
    private Set<IpAddress> getOldVnicIpAddressIpfixAndNsxtVifSource(@Nonnull Vnic oldVnic) {
        // Used when guest tools report nothing, to keep addresses that came from other sources.
        Set<IpAddress> ipAddresses = Sets.newHashSet();
        oldVnic.getIPv4Addresses()
                .stream()
                .filter(ipAddress ->  ipAddress != null &&
                        ipAddress.getSource() != null
                        && ipAddress.getSource() == IpAddress.IpAddressSource.ipfix
                        || ipAddress.getSource() == IpAddress.IpAddressSource.vifNsxt)
                .forEach(ipAddresses::add);
        return ipAddresses;
    }

    /**
     * Converts each IPv4 address in the ip config to an endpoint address with its prefix length
     * and its reported origin as source.
     */
    private Set<IpAddress> getIpAddressFromVmTools(@Nonnull Vnic newVnic,
                                                   @Nonnull GuestNicInfo nicInfo,
                                                   @Nonnull NetIpConfigInfo ipConfig) {
        Set<IpAddress> ipAddresses = Sets.newHashSet();
        List<NetIpConfigInfoIpAddress> sourceIps = ipConfig.getIpAddress();
        for (NetIpConfigInfoIpAddress sourceIp : sourceIps) {
            // Non-IPv4 entries are skipped without logging.
            if (IpAddress.isIpV4(sourceIp.getIpAddress())) {
                IpAddress address = IpAddress.create(sourceIp.getIpAddress(), sourceIp.getPrefixLength(), IPAddressType.ENDPOINT);
                logger.debug("Setting IPAddress for VM {}, NIC with device ID {},adding address {} prefix len {}",
                        ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), nicInfo.getDeviceConfigId(), address.getIpAddress(),
                        address.getPrefixLength());
                // The origin string is mapped to an address source, so later filters can tell
                // tools addresses from ipfix or NSX-T VIF ones.
                address.setSource(IpAddress.IpAddressSource.fromValue(sourceIp.getOrigin()));
                // A reported lifetime is read as a DHCP lease, so the address gets a client config
                // flagged DHCP with that expiry; static addresses get none.
                if (sourceIp.getLifetime() != null) {
                    DhcpClientConfig dhcp = new DhcpClientConfig();
                    dhcp.setDhcp(true);
                    DhcpLeaseInfoClient lease = new DhcpLeaseInfoClient();
                    lease.setDhcpLeaseExpiryTime(sourceIp.getLifetime());
                    dhcp.setDhcpLeaseInfo(lease);
                    address.setDhcpClientConfig(dhcp);
                    logger.debug("Setting DHCP for VM {}, NIC with device ID {}, address {}, prefix len {}, dhcp leaseTime {} ",
                            ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(),
                            nicInfo.getDeviceConfigId(), address.getIpAddress(), address.getPrefixLength(),
                            lease.getDhcpLeaseExpiryTime());
                }
                logger.info("Found ipAddress {} in ipConfig for vnic {} , vm {} and customerId {}", address,
                        newVnic.getObjectGuid(), ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(),
                        customerId);
                ipAddresses.add(address);
            }
        }
        return ipAddresses;
    }

    /**
     * Works only for IPv4 guest IPs; an IPv6 guest IP always ends in the failure branch and bumps
     * the failure counter.
     */
    private Set<IpAddress> getIpAddressFromGuestIp(@Nonnull String guestIP, @Nonnull Integer nicId, @Nullable Vnic oldVnic,
                                                   @Nonnull Vnic newVnic) {
        Set<IpAddress> ipAddresses = Sets.newHashSet();
        boolean isIPV4 = IpAddressUtils.isIPv4Address(guestIP);
        IpAddress ip = null;
        // Reusing the old address keeps its prefix length and other fields when the guest IP
        // hasn't changed.
        if (isIPV4 && oldVnic != null) {
            ip = getIpAddressFromPrimaryIp(guestIP, oldVnic, newVnic);
        }

        // The layer 2 network is only consulted when the old vnic had no matching address and a
        // network is linked.
        if (ip == null && isIPV4 && newVnic.getLayer2Network() != null) {
            ip = getIpAddressFromL2Network(guestIP, nicId, newVnic);
        }

        // Each call counts exactly one success or one failure.
        if (ip != null) {
            ipAddresses.add(ip);
            totalNICIPAddressSuccess.inc();
        } else {
            totalNICIPAddressFailures.inc();
            logger.error("{} does not have ipConfig and guest ip address's {} prefix length could not be determined so ip address was not set for {}",
                    ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), guestIP, nicId);
        }
        return ipAddresses;
    }

    /**
     * Picks the smallest prefix length among the layer 2 network ranges that contain the guest IP,
     * and returns null when none matches or the lookup fails.
     */
    private IpAddress getIpAddressFromL2Network(@Nonnull String guestIP, @Nonnull Integer nicId, @Nonnull Vnic newVnic) {
        IpAddress ip = null;
        try {
            Layer2Network l2Network = (Layer2Network) session.get(newVnic.getLayer2Network().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (l2Network != null) {
                // Starts at Integer.MAX_VALUE as a no-match marker checked below.
                int lowestMatchingNetworkPrefix = Integer.MAX_VALUE;
                for (IpAddress netAddr : l2Network.getNetworkAddresses()) {
                    if (IpAddressUtils.isInRange(guestIP, netAddr)) {
                        logger.info("{} nic {}: guestIP {} lies in network {}",
                                ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), nicId, guestIP, netAddr);
                        if (netAddr.getPrefixLength() < lowestMatchingNetworkPrefix) {
                            lowestMatchingNetworkPrefix = netAddr.getPrefixLength();
                        }
                    }
                }

                if (lowestMatchingNetworkPrefix != Integer.MAX_VALUE) {
                    ip = IpAddress.create(guestIP, lowestMatchingNetworkPrefix, IPAddressType.ENDPOINT);
                    // Marked as layer 2 network sourced, so later passes can tell it from tools or
                    // ipfix data.
                    ip.setSource(IpAddress.IpAddressSource.l2network);
                }
                logger.info("Found ip through layer2Network {} for vnic {}", l2Network.getModelKey(), newVnic.getObjectGuid());
            } else {
                logger.info("Unable to find l2Network for vnic {}, vm {} and customerId {}, hence not able to find ip address through l2network",
                        newVnic.getObjectGuid(), ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), customerId);
            }
        } catch (Exception e) {
            // Failures are logged and give null, which the caller counts as a failure.
            logger.error("Could not figure out matching network for nic: " + nicId, e);
        }
        return ip;
    }

    /**
     * Returns the old vnic's address object whose text equals the guest IP, or null; the first
     * match wins.
     */
    private IpAddress getIpAddressFromPrimaryIp(@Nonnull String guestIP, @Nonnull Vnic oldVnic,
                                                @Nonnull Vnic newVnic) {
        IpAddress ip = null;
        //check if old vnic has same primary Ip then use same prefix length.
        for (IpAddress oldIP : oldVnic.getIpAddresses()) {
            if (guestIP.equals(oldIP.getIpAddress())) {
                logger.info("Guest Ip is same as old ip address {} for vnic {}, vm {} and customerId {}", guestIP,
                        newVnic.getModelKey(), ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), customerId);
                ip = oldIP;
                break;
            }
        }
        return ip;
    }

    /**
     * Method to update dvPort
     */
    private void updateDVPort(Vnic vnic, VirtualDeviceBackingInfo backing) {

        // Disconnected vnics never carry a virtual port, whatever the backing.
        if (!vnic.isConnected()) {
            vnic.setVirtualPort(null);
            return;
        }

        boolean portKeyNotFound = false;
        // Only distributed port backings can give a port key; other backings leave the virtual
        // port as loaded.
        if (backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo backingInfo =
                    VirtualEthernetCardDistributedVirtualPortBackingInfo.class.cast(backing);
            if (backingInfo.getPort() != null) {

                String portKey = backingInfo.getPort().getPortKey();
                // A non-empty port key becomes the connected virtual port; an empty key or missing
                // port connection clears it below.
                if (NullOrEmpty.isFalse(portKey)) {
                    logger.info("DVPort is {} for VM {} and vc manager {}", portKey,
                            ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(),
                            ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getManagerId());
                    VirtualPort virtualPort = new VirtualPort();
                    virtualPort.setConnectedVirtualPort(portKey);
                    vnic.setVirtualPort(virtualPort);
                } else {
                    portKeyNotFound = true;
                    logger.info("DVPort not found for VM {} and vc manager {}",
                            ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(),
                            ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getManagerId());
                }
            } else {
                portKeyNotFound = true;
                logger.info("DistributedVirtualSwitchPortConnection is null for VM {} and vc manager {}",
                        ((VirtualMachineData) coreObj.getDataObject()).getModelKey(),
                        ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getManagerId());
            }
        }

        // Clearing here makes a distributed backing without a usable port key drop a previously
        // stored virtual port.
        if (portKeyNotFound) {
            logger.info("DVPort not found for nic {} , VM {} and manager {} ", vnic.getObjectGuid(),
                    ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(),
                    ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getManagerId());
            vnic.setVirtualPort(null);
        }
    }

    /**
     * Resolves the host's management IP from the host moref and hands new and old vnics to the
     * host port link service; any missing step is logged and skips the update.
     */
    private void mapHostPortLinkData(List<Vnic> newVnics, List<Vnic> oldVnics) throws Exception {
        String hostMor = getHost();
        if (NullOrEmpty.isTrue(hostMor)) {
            logger.error("Host moref is null for VM {} and VC manager {}. Hence skip processing of host port link mapping for next time",
                    ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(),
                    ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject()).getManagerId());
            return;
        }
        // The host guid pairs the moref with the manager id, matching how host data is keyed.
        String hostGuid = CommonUtils.getObjectGuid(hostMor, ((com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.
                getVendorObject()).getManagerId());
        HostData hostData = (HostData) sessionUtils.get(customerId, hostGuid, ObjectType.HOST,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hostData == null) {
            logger.error("Unable to process mapping of host port link data as not able to find host data for guid {}", hostGuid);
            return;
        }
        // The management IP is the value passed on to the host port link service.
        String hostManagementIP = vmwareUtils.getHostManagementIP(hostData.getModelKey());
        if (NullOrEmpty.isTrue(hostManagementIP)) {
            logger.error("Unable to find host management ip for host {}, hence skipping mapping of host port link data for VM {}",
                    hostMor, ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid());
            return;
        }
        // Read from the data object's runtime; a missing runtime counts as powered off.
        boolean isVMPoweredOn =
                ((VirtualMachineData) coreObj.getDataObject()).getRuntime() != null
                        && ((VirtualMachineData) coreObj.getDataObject()).getRuntime().isPoweredOn();
        hostPortLinkDataService.updateHostPortLinkData(customerId, hostManagementIP, newVnics, oldVnics, isVMPoweredOn);
    }

    /**
     * Sets distributed or standard port group links from the backing type, records the vnic under
     * that port group in the shared maps, and links a switch port group only while the VM is
     * powered on.
     */
    private void updateSwitchPortGroup(Vnic vnic, String hostMor, VirtualDeviceBackingInfo backingInfo,
                                       Map<String, Set<Reference>> dvpgNics,
                                       Map<String, Set<Reference>> stdPgNics)
            throws Exception {
        // The same reference is added to whichever port group bucket matches the backing.
        Reference nicRef = sessionUtils.createRef(customerId, vnic.getObjectGuid(), ObjectType.VNIC);
        com.pelvanix.model.vmware.vcenter.VirtualMachine vm
                = (com.pelvanix.model.vmware.vcenter.VirtualMachine) coreObj.getVendorObject();
        String managerId = vm.getManagerId();
        String portGroupKey;
        if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo portBacking =
                    VirtualEthernetCardDistributedVirtualPortBackingInfo.class.cast(backingInfo);
            // Without a port connection nothing is set on the vnic and the caller logs a warning,
            // so the vnic keeps its previous links.
            if (portBacking.getPort() == null) {
                throw new VnicMapException(String.format(
                        "Data Object {%s} NIC Id {%s} has no distributed port connection - cannot link to switch",
                        ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), vnic.getNicId()));
            }
            // The prefixed key is also used for the switch port group guid below.
            portGroupKey = VMwareModelUtils.appendPortKeyPrefix(portBacking.getPort().getPortgroupKey());
            // Each branch sets one port group link and clears the other, so a vnic never points at
            // both kinds.
            vnic.setStandardPortgroupType(false);
            String dvpgGuid = VMwareModelUtils.getObjectGuid(portGroupKey, managerId);
            vnic.setDistributedVirtualPortgroup(sessionUtils.createRef(customerId, dvpgGuid,
                    ObjectType.DVPG));
            vnic.setStandardPortgroup(null);

            // Creates the bucket on first use, so several vnics on one port group share one set.
            Set<Reference> nicRefs = dvpgNics.get(dvpgGuid);
            if (nicRefs == null) {
                nicRefs = new HashSet<>();
                dvpgNics.put(dvpgGuid, nicRefs);
            }
            nicRefs.add(nicRef);
        } else if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            VirtualEthernetCardNetworkBackingInfo portBacking =
                    VirtualEthernetCardNetworkBackingInfo.class.cast(backingInfo);
            // The standard port group guid combines manager, host and network moref, so the same
            // network on another host is a different port group.
            portGroupKey = portBacking.getNetwork().getValue();
            vnic.setStandardPortgroupType(true);
            String spGuid = VMwareModelUtils.getStandardPortGroupGuid(managerId, hostMor, portGroupKey);
            vnic.setStandardPortgroup(sessionUtils.createRef(customerId, spGuid,
                    ObjectType.STANDARD_PORT_GROUP));
            vnic.setDistributedVirtualPortgroup(null);

            Set<Reference> nicRefs = stdPgNics.get(spGuid);
            if (nicRefs == null) {
                nicRefs = new HashSet<>();
                stdPgNics.put(spGuid, nicRefs);
            }
            nicRefs.add(nicRef);
        } else if (backingInfo instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            // Opaque networks are recorded as standard port groups, keyed by their opaque network
            // id.
            VirtualEthernetCardOpaqueNetworkBackingInfo portBacking =
                    VirtualEthernetCardOpaqueNetworkBackingInfo.class.cast(backingInfo);
            portGroupKey = portBacking.getOpaqueNetworkId();
            vnic.setStandardPortgroupType(true);
            String spGuid = VMwareModelUtils.getStandardPortGroupGuid(managerId, hostMor, portGroupKey);
            vnic.setStandardPortgroup(sessionUtils.createRef(customerId, spGuid, ObjectType.STANDARD_PORT_GROUP));
            vnic.setDistributedVirtualPortgroup(null);

            Set<Reference> nicRefs = stdPgNics.get(spGuid);
            if (nicRefs == null) {
                nicRefs = new HashSet<>();
                stdPgNics.put(spGuid, nicRefs);
            }
            nicRefs.add(nicRef);
        } else {
            // Unsupported backings throw before any link is changed, and the caller logs the
            // message and goes on.
            String message = String.format("Data Object {%s} NIC Id {%s} backing info is of unsupported class {%s} - cannot link to switch",
                    ((VirtualMachineData) coreObj.getDataObject()).getObjectGuid(), vnic.getNicId(),
                    backingInfo.getClass().getName());
            throw new VnicMapException(message);
        }

        // With no runtime or powered off, the switch port group link is cleared.
        if (((VirtualMachineData) coreObj.getDataObject()).getRuntime() == null
                || !((VirtualMachineData) coreObj.getDataObject()).getRuntime().isPoweredOn()) {
            if (vnic.getSwitchPortGroup() != null) {
                vnic.setSwitchPortGroup(null);
            }
        } else {
            // Built from manager, host and the port group key chosen above.
            String spgGuid = ProgramFunctions.getSwitchPortGroupGuid(managerId, hostMor, portGroupKey);
            Reference spgRef = sessionUtils.createRef(customerId, spgGuid, ObjectType.SWITCH_PORT_GROUP);
            vnic.setSwitchPortGroup(spgRef);
        }
    }

    /**
     * Loads the vnic's runtime property and only creates and stores a new one when none exists; a
     * lookup failure is rethrown unchecked.
     */
    protected VnicRuntime getOrCreateVnicRuntime(Vnic vnic) {
        try {
            VnicRuntime rt
                    = (VnicRuntime) session.get(vnic.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();

            // A new runtime gets the vnic's guid and model key so it is stored under the same key
            // as the vnic.
            if (rt == null) {
                rt = new VnicRuntime();
                rt.setObjectGuid(vnic.getObjectGuid());
                rt.setModelKey(vnic.getModelKey());
                storeVnicRuntime(customerId, rt, vnic);
            }

            return rt;
        } catch (Exception ex) {
            // Guava rethrows runtime exceptions as they are and wraps checked ones in
            // RuntimeException, so map's catch still sees the failure.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Gives the runtime the same go and firewall translation references as the vnic, then stores
     * it under the runtime property.
     */
    private void storeVnicRuntime(int customerId, VnicRuntime vnicRuntime,
                                    Vnic vnic) {
        try {
            String translationEntityGuid
                    = VnicRuntime.getGOTransGuid(vnic.getModelKey().getKey());
            vnicRuntime.setGoTransEntity(sessionUtils.createRef(customerId,
                    translationEntityGuid, ObjectType.VNIC_GO_TRANSLATION_ENTITY));
            vnicRuntime.setFwTransEntity(sessionUtils.createRef(customerId,
                    VnicRuntime.getFWTransGuid(vnic.getModelKey().getKey()),
                    ObjectType.VNIC_FW_TRANSLATION_ENTITY));
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(),
                    vnicRuntime, debugContext);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * A vnic seen for the first time has no stored state, so no toggle is counted.
     */
    private void sendVnicNetworkToggleMetric(Set<IpAddress> incomingIpAddresses, Vnic storedVnic) {
        if (storedVnic == null) {
            return;
        }
        boolean incomingEmpty = NullOrEmpty.isTrue(incomingIpAddresses);
        boolean storedEmpty = NullOrEmpty.isTrue(storedVnic.getIpAddresses());
        if ((incomingEmpty && !storedEmpty) || (!incomingEmpty && storedEmpty)) {
            // send metric
            nicIpToggles.inc();
        }
    }
}
