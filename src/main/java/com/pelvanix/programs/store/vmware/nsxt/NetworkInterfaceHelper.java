/*
 * Turns NSX-T node interface data (JSON per VTEP, vNIC and pNIC, plus RTEP IP lists and neighbor
 * statuses) into inventory objects: Vmknic and GenericNetworkInterface entities, MTU updates on
 * existing switch ports, and a transport node runtime with RTEP neighbor links.
 * createOrUpdateInterfaces drives the VTEP, vNIC and pNIC steps in that order. The results go into
 * caller-owned collections: entities in entitiesToStore, SDMs in outSdms and interface references
 * in the returned set. Interface-id-to-model-key tags are collected and then written onto the
 * fabric node. The host switch map is shared state: VTEP references are grouped per switch name
 * and written onto each switch. storeRTEPInterfaces must store the RTEP vmknics before building
 * the mesh, because the mesh resolves source IPs through the IP-to-reference map that the first
 * step fills.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.NodeInterfaceAlias;
import com.vmware.nsx.model.NodeInterfaceProperties;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTNodeInterfaces;
import com.pelvanix.dp.nsxt.NSXTPnic;
import com.pelvanix.dp.nsxt.NSXTVnic;
import com.pelvanix.dp.nsxt.NSXTVtep;
import com.pelvanix.dp.nsxt.NeighborStatus;
import com.pelvanix.dp.nsxt.RemoteTunnelEndpoint;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericNetworkInterface;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.PhysicalServer;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTNeighborStatus;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNodeRuntime;
import com.pelvanix.model.vmware.policymanager.core.NSXSite;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one customer's session, config store and JSON mapper, and keeps no per-call state. Every
 * method works only through its arguments and the caller-supplied lists and maps.
 */
public class NetworkInterfaceHelper {
   private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final SessionUtils sessionUtils;
    private final ConfigStore configStore;
    /**
     * Used to build every reference, GUID lookup and model key in this class. The RTEP methods
     * that take their own customerId parameter use that parameter only where it is named directly.
     */
    private final int customerId;
    /**
     * Deserializes each interface's JSON string into NodeInterfaceProperties. Any parse failure
     * surfaces as an exception, which the per-interface loops catch and log.
     */
    final NSXTCustomObjectMapper mapper;
    /**
     * Supplies the session init time that stamps every SDM. It is cast to ISession wherever a
     * writable session is needed, so the instance passed in must really be an ISession for the
     * RTEP and VLAN paths.
     */
    private final IReadSession session;

    public NetworkInterfaceHelper(SessionUtils sessionUtils, IReadSession session, ConfigStore configStore,
                                  NSXTCustomObjectMapper mapper, int customerId) {
        this.sessionUtils = sessionUtils;
        this.session = session;
        this.configStore = configStore;
        this.mapper = mapper;
        this.customerId = customerId;
    }

    /**
     * Returns references to the VTEP and vNIC interface objects built or reused for the node, and
     * replaces the fabric node's interface-id tags with the ones gathered in this call. A host
     * node without a server returns an empty set at once. In that case it emits no VTEP event SDM
     * and leaves the node's existing tags untouched.
     */
    public Set<Reference> createOrUpdateInterfaces(NSXTNodeInterfaces interfaceList, NSXTFabricNode fabricNode, Reference nodeRef,
                                                   Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap, List<IEntity> entitiesToStore,
                                                   boolean isEnableKVMorBM, Set<String> vlanSwitchNames, Reference transportNodeRef,
                                                   boolean onlyVlanBasedTN, List<SelfDescribingMessageDO> outSdms) {
        List<NSXTVtep> vtepList = interfaceList.getVtepList();
        List<GenericTag> interfaceIdToObjMK = new ArrayList<>();
        Set<Reference> vmknics = Sets.newHashSet();
        String hostGuid = null;
        if (fabricNode.getServer() != null) {
            hostGuid = fabricNode.getServer().getObjectGuid();
        }
        // Only host nodes need the host GUID here. Other node types, such as edge nodes, continue
        // with a null hostGuid.
        if (NullOrEmpty.isTrue(hostGuid) && "HostNode".equals(fabricNode.getNodeType())) {
            logger.info("Host is not set to the fabric Node: {}", fabricNode.getVendorId());
            return vmknics;
        }
        /*Create or update VTEPs*/
        createOrUpdateVteps(CollectionUtils.emptyIfNull(vtepList), fabricNode, hostGuid, hostVirtualSwitchMap, entitiesToStore, interfaceIdToObjMK, transportNodeRef, vmknics, onlyVlanBasedTN, outSdms,vlanSwitchNames);
        // vNICs and pNICs are skipped for KVM or bare-metal nodes and for nodes with no type.
        // pNICs further need a host GUID, because switch port GUIDs are derived from it.
        if (!isEnableKVMorBM && NullOrEmpty.isFalse(fabricNode.getNodeType())) {
            /*Create or update vNICs*/
            createOrUpdateVirtualOrGnicInterfaces(interfaceList.getVnicList(), fabricNode, hostGuid, hostVirtualSwitchMap, entitiesToStore, interfaceIdToObjMK, nodeRef,vmknics, transportNodeRef,vlanSwitchNames);
            if (NullOrEmpty.isFalse(hostGuid)) {
                /*Update pNICs*/
                updatePhysicalNics(hostGuid, interfaceList.getPnicList(), entitiesToStore, nodeRef.getModelKey().getKey(), interfaceIdToObjMK);
            }
        }
        // The tag list built across all steps replaces the node's previous list, even when it is
        // empty.
        fabricNode.setInterfaceIdToModelKey(interfaceIdToObjMK);
        return vmknics;
    }

    /**
     * Parses each VTEP. For a host node whose interface already exists under the host GUID, it
     * reuses that vmknic by reference and sets its VLAN via SDM. Otherwise it builds a vmknic
     * under the fabric node's GUID. A failing VTEP is logged and skipped, so isVtepPresent is true
     * only if at least one JSON parsed.
     */
    private void createOrUpdateVteps(List<NSXTVtep> vtepList, NSXTFabricNode fabricNode, String hostGuid, Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap,
                                     List<IEntity> entitiesToStore, List<GenericTag> interfaceIdToObjMK, Reference tnRef, Set<Reference> vmknics,
                                     boolean onlyVlanBasedTN, List<SelfDescribingMessageDO> outSdms, Set<String> vlanSwitchNames) {
        boolean isHostNode = "HostNode".equals(fabricNode.getNodeType());
        boolean isVtepPresent = false;
        // Collects vmknic references per host switch name across all VTEPs, so each switch gets
        // its full set in one write after the loop.
        Map<String, Set<Reference>> hostVSToVmknics = new HashMap<>();
        for (NSXTVtep vtep : vtepList) {
            try {
                NodeInterfaceProperties interfaceProperties = mapper.readValue(vtep.getInterfaceJson(), NodeInterfaceProperties.class);
                isVtepPresent = true;
                // The short-circuit means the config store lookup runs only for host nodes. That
                // lookup also adds the tag for a reused interface.
                if (isHostNode && isInterfaceExist(hostGuid, interfaceProperties.getInterfaceId(), interfaceIdToObjMK)) {
                    String vmknicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostGuid, interfaceProperties.getInterfaceId());
                    Reference vmknicRef = sessionUtils.createRef(customerId, vmknicGuid, ObjectType.VMKNIC);
                    vmknics.add(vmknicRef);
                    addVmknicRefToHVSMap(vmknicRef, hostVirtualSwitchMap, hostVSToVmknics, null, vtep.getHostSwitchName(), hostGuid, outSdms);
                    continue;
                }
                setInterfaceProps(fabricNode, interfaceProperties, interfaceIdToObjMK, hostVirtualSwitchMap, hostVSToVmknics, vmknics, vtep, entitiesToStore, vlanSwitchNames);
            } catch (Exception e) {
                logger.error("Failed to parse vtep interface json {} for {}", vtep, fabricNode.getModelKey(), e);
            }
        }
        // setVmknics replaces a switch's set wholesale. Switches that got no VTEP in this call are
        // not touched and keep their previous set.
        for(Map.Entry<String, Set<Reference>> hsvToVmknicRefs : hostVSToVmknics.entrySet()) {
            String hostSwitchName  = hsvToVmknicRefs.getKey();
            if (hostVirtualSwitchMap.get(hostSwitchName) != null) {
                NSXTHostVirtualSwitch hostVirtualSwitch = hostVirtualSwitchMap.get(hostSwitchName);
                hostVirtualSwitch.setVmknics(hsvToVmknicRefs.getValue());
            }
        }
        // This runs outside the per-VTEP try, so tnRef and the fabric node's manager must be
        // non-null. One open or close SDM is emitted per call.
        raiseVtepDeleteEventSdms(onlyVlanBasedTN, isVtepPresent, tnRef.getModelKey(), fabricNode.getManager().getModelKey(), outSdms);
    }

    // Adds the vmknic to its host switch and applies the switch's transport VLAN, via an SDM when no vmknic object is given
    private void addVmknicRefToHVSMap(Reference vmknicRef, Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap, Map<String, Set<Reference>> hostVSToVmknics,
                                      Vmknic vmknic, String hostSwitchName, String hostGuid, List<SelfDescribingMessageDO> outSdms)
            throws Exception {
        // The reference is grouped and given a VLAN only when the switch name is non-empty and
        // present in the map. Otherwise the vmknic keeps no switch link and no VLAN change.
        // hostVSToVmknics must be non-null whenever the switch is found.
        if (!Strings.isNullOrEmpty(hostSwitchName) && hostVirtualSwitchMap.get(hostSwitchName) != null) {
            NSXTHostVirtualSwitch hostVirtualSwitch = hostVirtualSwitchMap.get(hostSwitchName);
            Set<Reference> hostVmknics = hostVSToVmknics.computeIfAbsent(hostSwitchName, k -> new HashSet<>());
            hostVmknics.add(vmknicRef);
            Reference transportVlan = hostVirtualSwitch.getTransportVlan();
            // A null vmknic means the interface was reused from the host and not loaded, so its
            // VLAN is changed through an SDM. When a vmknic object is given, hostGuid and outSdms
            // are not read, which is why setVtepProperties can pass nulls for them.
            if (vmknic == null) {
                emitSdmToSetVlanRefInVmknic(hostGuid, outSdms, vmknicRef, transportVlan);
            } else {
                vmknic.setLayer2Network(transportVlan);
            }
        } else {
            logger.error("Unable to find the host switch {} for vnic {}", hostSwitchName, vmknicRef.toString());
        }
    }

    /**
     * Emits exactly one NSXTVtepDeleteEvent SDM keyed on the transport node, with the manager as
     * owner. For example, onlyVlanBasedTN=false with isVtepPresent=false opens it, while either
     * flag being true closes it.
     */
    private void raiseVtepDeleteEventSdms(boolean onlyVlanBasedTN, boolean isVtepPresent, ModelKey tnMk, ModelKey managerMk,
                                          List<SelfDescribingMessageDO> sdms) {
        /* The event is opened only for a TN that is not VLAN based and has no vteps; otherwise it is closed */
        if (onlyVlanBasedTN || isVtepPresent) {
            logger.info("Closing NSXTVtepDeleteEvent for NSX-T TN - {}. onlyVlanBasedTN - {}, isVtepPresent - {}", tnMk,
                    onlyVlanBasedTN, isVtepPresent);
            // A close carries no related keys. The open below lists both the transport node and
            // the manager keys.
            sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTVtepDeleteEvent, tnMk, Collections.emptyList(),
                    managerMk, CustomEventInfo.OperationType.CLOSE, session.getSessionInitTime()));
        } else {
            logger.info("Opening NSXTVtepDeleteEvent for NSX-T TN - {}", tnMk);
            sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTVtepDeleteEvent, tnMk, Lists.newArrayList(tnMk, managerMk),
                    managerMk, CustomEventInfo.OperationType.OPEN, session.getSessionInitTime()));
        }
    }

    /**
     * Loads the host only to get its vendor id for the SDM, blocking on the lookup. If the host is
     * not found, nothing is emitted and the vmknic's VLAN stays as stored.
     */
    private void emitSdmToSetVlanRefInVmknic(String hostGuid, List<SelfDescribingMessageDO> outSdms, Reference vmknicRef,
                                             Reference transportVlan) throws Exception {
        HostData hostData = (HostData) sessionUtils.get(customerId, hostGuid, ObjectType.HOST, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hostData != null) {
            List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
            // A null transport VLAN produces a remove of layer2Network instead of an overwrite, so
            // the vmknic's stale VLAN link is cleared.
            if (transportVlan != null) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateDataToOverwrite("layer2Network",
                                                                           transportVlan.getModelKey().getKey()));
            } else {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateDataToRemove("layer2Network"));
            }
            SelfDescribingMessageDO sdm = GenericReferenceUtils.createGenericReferenceSDM(vmknicRef.getModelKey().getKey(), fieldUpdateDataList, 0,
                                                                           customerId, hostData.getVendorId(), session.getSessionInitTime(),
                                                                           "com.pelvanix.model.update.fieldRef");
            outSdms.add(sdm);
        }
    }

    /**
     * Edge node vNICs become GenericNetworkInterface objects under the fabric node GUID, with the
     * transport node as device. Other vNICs become vmknics through setInterfaceProps with no VTEP,
     * so their NIC type, name and switch grouping are not changed. Unlike the VTEP list, nics is
     * not null-guarded.
     */
    private void createOrUpdateVirtualOrGnicInterfaces(List<NSXTVnic> nics, NSXTFabricNode fabricNode, String hostGuid,
                                                       Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap, List<IEntity> entitiesToStore,
                                                       List<GenericTag> interfaceIdToObjMK, Reference nodeRef, Set<Reference> vmknics, Reference transportNodeRef,
                                                       Set<String> vlanSwitchNames) {
        for (NSXTVnic vnic : nics) {
            try {
                if ("EdgeNode".equals(fabricNode.getNodeType())) {
                    GenericNetworkInterface networkInterface = createGnicObject(vnic.getInterfaceJson(),
                            fabricNode.getObjectGuid(), fabricNode.getName(), transportNodeRef, fabricNode.getManager());
                    Reference nicRef = sessionUtils.createRef(customerId, networkInterface.getObjectGuid(),
                            ObjectType.GENERIC_NETWORK_INTERFACE);
                    vmknics.add(nicRef);
                    // An edge vNIC on a switch listed in vlanSwitchNames is flagged as an uplink.
                    if (vlanSwitchNames.contains(vnic.getHostSwitchName())) {
                        networkInterface.setIsUplink(true);
                    }
                    entitiesToStore.add(networkInterface);
                    // createGnicObject has already set the model key. The tag maps the JSON
                    // interface id to the reference's key, the same key that gets stored.
                    interfaceIdToObjMK.add(new GenericTag(TagSource.NSXT, networkInterface.getNicId(), Collections.singletonList(nicRef.getModelKey().getKey())));
                } else {
                    NodeInterfaceProperties interfaceProperties = mapper.readValue(vnic.getInterfaceJson(),
                            NodeInterfaceProperties.class);
                    // An interface already stored under the host GUID is only tagged. It is
                    // neither rebuilt nor added to the returned reference set, unlike a reused
                    // VTEP.
                    if (isInterfaceExist(hostGuid, interfaceProperties.getInterfaceId(), interfaceIdToObjMK)) {
                        continue;
                    }
                    setInterfaceProps(fabricNode, interfaceProperties, interfaceIdToObjMK, hostVirtualSwitchMap,
                            null, vmknics, null, entitiesToStore, vlanSwitchNames);
                }

            } catch (Exception e) {
                logger.error("Failed to parse NSXTVnic interface json {} for {}", vnic, nodeRef.getModelKey(), e);
            }
        }
    }

    /**
     * Builds the interface GUID from the host GUID and interface id and resolves it to an object
     * id in the config store, blocking on the future. When it is found, it records a VMKNIC tag as
     * a side effect and returns true.
     */
    private boolean isInterfaceExist(String hostGuid, String interfaceId, List<GenericTag> interfaceIdToObjMK)
            throws ExecutionException, InterruptedException {
        String vmknicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostGuid, interfaceId);
        Long vmknicId = configStore.getObjectId(customerId, vmknicGuid, true).get();
        if (vmknicId != null) {
            interfaceIdToObjMK.add(new GenericTag(TagSource.NSXT, interfaceId, Collections.singletonList(ModelKey.createKey(customerId, ObjectType.VMKNIC_VALUE, vmknicId))));
            return true;
        }
        logger.info("Interface {} doesn't exist from the host guid {}", interfaceId, hostGuid);
        return false;
    }

    /**
     * Gets or creates the canonical vmknic whose GUID is derived from the fabric node GUID and
     * interface id, and overwrites its identity, status, MTU, MAC and IPs. Only the first
     * interface alias is read. MTU values outside int range, or status strings with no matching
     * enum constant, throw, and the caller's loop logs and skips the interface.
     */
    private void setInterfaceProps(NSXTFabricNode fabricNode, NodeInterfaceProperties interfaceProperties,
                                   List<GenericTag> interfaceIdToObjMK, Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap,
                                   Map<String, Set<Reference>> hostVSToVmknics, Set<Reference> vmknics, NSXTVtep vtep,
                                   List<IEntity> entitiesToStore, Set<String> vlanSwitchNames) throws Exception {
        NodeInterfaceAlias interfaceAlias = null;
        String mac = null;
        Reference nodeRef = Reference.createCanonicalRef(fabricNode);
        if (NullOrEmpty.isFalse(interfaceProperties.getInterfaceAlias())) {
            interfaceAlias = interfaceProperties.getInterfaceAlias().get(0);
            mac = interfaceAlias.getPhysicalAddress();
        }
        String vmknicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(fabricNode.getObjectGuid(),
                interfaceProperties.getInterfaceId());
        Vmknic nic = (Vmknic) sessionUtils.getOrCreateObject(customerId, vmknicGuid, ObjectType.VMKNIC, BaseCoreEntity.PropertyName._canonical.name());
        // A newly created object may have no model key yet, so one is fetched or allocated. That
        // way the tag always carries a key.
        if (nic.getModelKey() != null) {
            interfaceIdToObjMK.add(new GenericTag(TagSource.NSXT, interfaceProperties.getInterfaceId(), Collections.singletonList(nic.getModelKey().getKey())));
        } else {
            ModelKey nicMK = sessionUtils.getOrCreateModelKey(customerId, vmknicGuid, ObjectType.VMKNIC);
            interfaceIdToObjMK.add(new GenericTag(TagSource.NSXT, interfaceProperties.getInterfaceId(), Collections.singletonList(nicMK.getKey())));
        }
        nic.setNicId(interfaceProperties.getInterfaceId());
        nic.setServer(nodeRef);
        nic.setName(ProgramFunctions.getServerNetworkInterfaceName(fabricNode.getName(), interfaceProperties.getInterfaceId()));
        // The asset identifier copies the interface-id-based name before setVtepProperties renames
        // VTEPs by device name, so a VTEP keeps an asset identifier built from its interface id.
        nic.setAssetIdentifier(nic.getName());
        nic.setIfType(NetworkInterfaceType.ETHERNET);
        nic.setInterfaceName(nic.getNicId());
        nic.setManager(fabricNode.getManager());
        nic.setMtu(Math.toIntExact(interfaceProperties.getMtu()));
        nic.setPhysicalAddress(mac);
        // Every interface built here is marked connected, whatever its link status.
        nic.setConnected(true);
        nic.setOperationalStatus(OperationalStatus.valueOf(interfaceProperties.getLinkStatus()));
        nic.setAdministrativeStatus(AdministrativeStatus.valueOf(interfaceProperties.getAdminStatus()));
        nic.setIpAddresses(getInterfaceIPAddresses(interfaceAlias, vtep, interfaceProperties.getInterfaceId(), mac));
        Reference vmknicRef = sessionUtils.createRef(customerId, nic.getObjectGuid(), ObjectType.VMKNIC);
        vmknics.add(vmknicRef);
        // VTEP-only settings apply only when a VTEP is passed. The vNIC path passes null, and that
        // also keeps the null hostVSToVmknics map out of use.
        if (vtep != null) {
            setVtepProperties(vtep, nic, vmknicRef, hostVirtualSwitchMap, hostVSToVmknics, nodeRef, fabricNode.getName());
            // Only edge VTEPs on VLAN-listed switches become uplinks.
            if ("EdgeNode".equals(fabricNode.getNodeType()) && vlanSwitchNames.contains(vtep.getHostSwitchName())) {
                nic.setIsUplink(true);
            }
        }
        entitiesToStore.add(nic);
    }

    /**
     * Picks one IPv4 address. The first alias's IP comes first, then the VTEP's own IP, but only
     * when the VTEP's netmask is also set. With neither, it returns an empty set, which clears the
     * NIC's IPs.
     */
    private Set<IpAddress> getInterfaceIPAddresses(NodeInterfaceAlias interfaceAlias, NSXTVtep vtep, String interfaceId,
                                                   String mac) {
        Set<IpAddress> ips = new HashSet<>();
        if (interfaceAlias != null && NullOrEmpty.isFalse(interfaceAlias.getIpAddress())) {
            ips.add(getIpV4Address(interfaceAlias.getIpAddress(), interfaceAlias.getNetmask()));
        } else if (vtep != null && NullOrEmpty.isFalse(vtep.getIpAddress()) && NullOrEmpty.isFalse(vtep.getNetmask())) {
            ips.add(getIpV4Address(vtep.getIpAddress(), vtep.getNetmask()));
        } else {
            logger.error("Could not set ip address and netmask properties for vtep with NIC Id: {} and mac: {}", interfaceId, mac);
        }
        return ips;
    }

    /**
     * Marks the vmknic as a VTEP, renames it from the VTEP device name and sets or clears its
     * default gateway. It then joins the vmknic to its host switch, setting the VLAN on the object
     * directly.
     */
    private void setVtepProperties(NSXTVtep vtep, Vmknic vmknic, Reference vmknicRef,
                                   Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap,
                                   Map<String, Set<Reference>> hostVSToVmknics, Reference nodeRef,
                                   String fabricNodeName ) throws Exception {
        vmknic.setNicType(VmknicType.VTEP);
        vmknic.setName(ProgramFunctions.getServerNetworkInterfaceName(fabricNodeName, vtep.getDeviceName()));
        if (NullOrEmpty.isFalse(vtep.getDefaultGateway())) {
            vmknic.setDefaultGateway(IpAddress.create(vtep.getDefaultGateway(),32));
        }else {
            vmknic.setDefaultGateway(null);
            logger.info("default gateway not found for {}", nodeRef.getModelKey());
        }
        addVmknicRefToHVSMap(vmknicRef, hostVirtualSwitchMap, hostVSToVmknics, vmknic, vtep.getHostSwitchName(), null, null);
    }

    /**
     * pNICs only update switch ports already stored under the host GUID. Each such port gets a new
     * MTU and a tag, while a missing port is skipped silently and nothing is created. Each pNIC's
     * failure is logged on its own, and a null list would throw before the loop starts.
     */
    private void updatePhysicalNics(String hostGuid, List<NSXTPnic> pnicList, List<IEntity> entitiesToStore, String nodeModelKey, List<GenericTag> interfaceIdToObjMK) {
        pnicList.forEach(pnic -> {
            try {
                NodeInterfaceProperties interfaceProperties = mapper.readValue(pnic.getInterfaceJson(),
                        NodeInterfaceProperties.class);
                String switchGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostGuid, interfaceProperties.getInterfaceId());
                SwitchPort sp = (SwitchPort) sessionUtils.get(customerId, switchGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (sp != null) {
                    sp.setMtu(Math.toIntExact(interfaceProperties.getMtu()));
                    entitiesToStore.add(sp);
                    interfaceIdToObjMK.add(new GenericTag(TagSource.NSXT, interfaceProperties.getInterfaceId(), Collections.singletonList(sp.getModelKey().getKey())));
                }
            } catch (Exception e) {
                logger.error("Failed to parse vtep interface json {} for {}", pnic, nodeModelKey, e);
            }
        });
    }

    /**
     * Gets or creates a canonical GenericNetworkInterface whose GUID is derived from hostGuid and
     * the interface id, and fills it from the JSON. The model key is fetched or allocated at the
     * end, so callers can build tags from it. Only an IPv4 first-alias address is kept. IPv6 is
     * logged and leaves the set empty.
     */
    public GenericNetworkInterface createGnicObject(String interfaceJson, String hostGuid, String hostName, Reference hostRef, Reference managerRef) throws Exception {
        NodeInterfaceProperties nicProperties = mapper.readValue(interfaceJson, NodeInterfaceProperties.class);
        String nicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostGuid, nicProperties.getInterfaceId());
        GenericNetworkInterface gnic = (GenericNetworkInterface) sessionUtils.getOrCreateObject(customerId, nicGuid, ObjectType.GENERIC_NETWORK_INTERFACE, BaseCoreEntity.PropertyName._canonical.name());
        gnic.setNicId(nicProperties.getInterfaceId());
        gnic.setName(ProgramFunctions.getServerNetworkInterfaceName(hostName, gnic.getNicId()));
        gnic.setAssetIdentifier(gnic.getName());
        gnic.setInterfaceType(nicProperties.getInterfaceType());
        gnic.setInterfaceName(gnic.getNicId());
        gnic.setManager(managerRef);
        gnic.setDevice(hostRef);
        NodeInterfaceAlias interfaceAlias = null;
        String mac = null;
        if (NullOrEmpty.isFalse(nicProperties.getInterfaceAlias())) {
            interfaceAlias = nicProperties.getInterfaceAlias().get(0);
            mac = interfaceAlias.getPhysicalAddress();
        }
        gnic.setMtu(Math.toIntExact(nicProperties.getMtu()));
        gnic.setPhysicalAddress(mac);
        gnic.setAdministrativeStatus(AdministrativeStatus.valueOf(nicProperties.getAdminStatus()));
        // operational Status of interface should be considered only if admin_status is set to UP
        if (OperationalStatus.UP.equals(OperationalStatus.valueOf(nicProperties.getAdminStatus()))) {
            gnic.setOperationalStatus(OperationalStatus.valueOf(nicProperties.getLinkStatus()));
        } else {
            gnic.setOperationalStatus(OperationalStatus.UNKNOWN);
        }
        Set<IpAddress> ips = new HashSet<>();
        if (interfaceAlias != null && NullOrEmpty.isFalse(interfaceAlias.getIpAddress())) {
            if(IpAddress.isIpV4(interfaceAlias.getIpAddress())){
                ips.add(getIpV4Address(interfaceAlias.getIpAddress(), interfaceAlias.getNetmask()));
            } else {
                logger.warn("IPV6 {} ip found for {} gnic.", interfaceAlias.getIpAddress(), nicGuid);
            }
        }
        gnic.setIpAddresses(ips);
        gnic.setModelKey(sessionUtils.getOrCreateModelKey(customerId, nicGuid, ObjectType.GENERIC_NETWORK_INTERFACE));
        return gnic;
    }

    /**
     * Maps both the vNICs and pNICs of a physical server to GenericNetworkInterface objects with
     * the server as device. It returns their references, and a failing interface is skipped and
     * does not stop the rest.
     */
    public Set<Reference> mapHostNics(NSXTNodeInterfaces allNetworkInterfaces, PhysicalServer host, List<IEntity> entitiesToStore) {
        Set<Reference> nics = new HashSet<>();
        Reference hostRef = Reference.createCanonicalRef(host);
        allNetworkInterfaces.getVnicList().forEach(vnic -> {
            try {
                GenericNetworkInterface gnic = createGnicObject(vnic.getInterfaceJson(), host.getObjectGuid(),
                        host.getName(), hostRef, host.getManager());
                Reference vnicRef = sessionUtils.createRef(customerId, gnic.getObjectGuid(), ObjectType.GENERIC_NETWORK_INTERFACE);
                nics.add(vnicRef);
                entitiesToStore.add(gnic);
            } catch (Exception e) {
                logger.error("Failed to parse process vnic interface json {} with error", vnic, e);
            }
        });
        allNetworkInterfaces.getPnicList().forEach(pnic -> {
            try {
                GenericNetworkInterface gnic = createGnicObject(pnic.getInterfaceJson(), host.getObjectGuid(),
                        host.getName(), hostRef, host.getManager());
                Reference pnicRef = sessionUtils.createRef(customerId, gnic.getObjectGuid(), ObjectType.GENERIC_NETWORK_INTERFACE);
                nics.add(pnicRef);
                entitiesToStore.add(gnic);
            } catch (Exception e) {
                logger.error("Failed to parse process pnic interface json {} with error", pnic, e);
            }
        });
        return nics;
    }

    /**
     * Stores this transport node's RTEP vmknics, then builds its neighbor mesh, then writes the
     * same reference set onto the node and its host switch. The customerId parameter is used only
     * for the manager lookup. A missing manager gives no site, so no IP associations are
     * registered and the mesh logs a missing federation id.
     */
    public void storeRTEPInterfaces(int customerId, RemoteTunnelEndpoint rtep, NSXTTransportNode tn,
                                    Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap, List<IEntity> ret, String managerId,
                                    Reference transportNodeRef) throws Exception {
        logger.info("Storing RTEPs in TN: {}", tn.getObjectGuid());
        // setting the rteps and children entities i.e. destinationRtep
        NSXTManager nsxtManager = (NSXTManager) sessionUtils
                .get(customerId, managerId, ObjectType.NSXT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
        Reference site = nsxtManager != null ? nsxtManager.getSite() : null;
        Map<String, Reference> rtepIpToRef = new HashMap<>();
        EntityAssociationService entityAssocSvc = new EntityAssociationService((ISession) session);
        // Must run before createRTEPMesh, which reads the IP-to-reference map filled here.
        Set<Reference> vmknics = storeAndFetchAllRTEPs(rtep, tn, transportNodeRef, ret, rtepIpToRef, site, entityAssocSvc);

        // fill neighbor status details in tn runtime
        createRTEPMesh(rtep, rtepIpToRef, nsxtManager, managerId, tn, ret, entityAssocSvc);

        tn.setRteps(vmknics);
        // The switch's RTEP set is replaced only when the switch name is in the map. Otherwise
        // only the transport node gets the references.
        if(hostVirtualSwitchMap.containsKey(rtep.getHostSwitchName())) {
            NSXTHostVirtualSwitch hostSwitch = hostVirtualSwitchMap.get(rtep.getHostSwitchName());
            hostSwitch.setRteps(vmknics);
        } else {
            logger.error("Unable to find the host switch {}", rtep.getHostSwitchName());
        }
    }

    /**
     * Rebuilds the transport node runtime's neighbor list from scratch, and adds the runtime to
     * ret even when the list is empty. A status needs both IPs, and a source IP that matches this
     * node's RTEPs. The destination RTEP and site are resolved only when the manager has a
     * federation id, and an unresolved destination still adds an entry with a null destination.
     */
    private void createRTEPMesh(RemoteTunnelEndpoint rtep, Map<String, Reference> rtepIpToRef, NSXTManager nsxtManager,
                                String managerId, NSXTTransportNode tn, List<IEntity> ret, EntityAssociationService entityAssocSvc)
            throws Exception {
        NSXTTransportNodeRuntime nsxtTransportNodeRuntime = (NSXTTransportNodeRuntime) sessionUtils.getOrCreateObject(
                customerId, tn.getObjectGuid(), ObjectType.NSXT_TRANSPORT_NODE, BaseCoreEntity.PropertyName._runtime.name());
        List<NSXTNeighborStatus> nsxtNeighborStatuses = new ArrayList<>();
        for (NeighborStatus neighborStatus : CollectionUtils.emptyIfNull(rtep.getNeighborStatusList())) {
            if (neighborStatus.hasSourceIP() && neighborStatus.hasDestinationIP()) {
                if (!rtepIpToRef.containsKey(neighborStatus.getSourceIP())) {
                    logger.error("RTEP source Ip {} not present in the transport node {} ", neighborStatus.getSourceIP(),
                            tn.getObjectGuid());
                    continue;
                }

                // get the destination RTEP ref stored in entity_association service
                Reference destVmknicRef = null;
                Reference site = null;
                // Stays empty unless a federation id exists. The site lookup below runs only after
                // this has been filled.
                String siteGUID = "";
                if (nsxtManager != null && nsxtManager.getFederationId() != null) {
                    try {
                        // If building the GUID or the lookup throws, site stays null because it is
                        // assigned last. A successful lookup that finds nothing leaves only the
                        // destination reference null.
                        siteGUID = PolicyManagerGuidCreator.getGlobalEntityGuid(nsxtManager.getFederationId(), neighborStatus.getDestinationSite());
                        destVmknicRef = getAssociatedEntity(siteGUID, neighborStatus.getDestinationIP(), customerId, entityAssocSvc);
                        site = sessionUtils.createRef(customerId, siteGUID, ObjectType.NSX_SITE);
                    } catch (Exception e) {
                        logger.warn("Destination rtep not found for IP: {} and Site: {}", neighborStatus.getDestinationIP(),
                                neighborStatus.getDestinationSite());
                    }
                    if (destVmknicRef != null && site != null) {
                        // The remote IP becomes the destination reference's name.
                        destVmknicRef.setName(neighborStatus.getDestinationIP()); // remote ip
                    } else {
                        logger.info("No destination RTEP or site ref found for Site: {} and ip: {}", neighborStatus.getDestinationSite(), neighborStatus.getDestinationIP());
                    }
                } else {
                    logger.warn("Federation id not present for managerId : {}", managerId);
                }

                NSXTNeighborStatus nsxtNeighborStatus = new NSXTNeighborStatus();
                nsxtNeighborStatus.setSourceRTEP(rtepIpToRef.get(neighborStatus.getSourceIP()));
                nsxtNeighborStatus.setDestinationRTEP(destVmknicRef);
                nsxtNeighborStatus.setConnectionState(neighborStatus.getConnectionState());
                nsxtNeighborStatus.setDestinationIp(neighborStatus.getDestinationIP());
                // The site reference is kept only if the NSXSite is stored, and then it takes that
                // site's name. Otherwise the entry gets no destination site.
                if (site != null && !siteGUID.equals("")) {
                    NSXSite nsxSite = (NSXSite) sessionUtils.get(customerId, siteGUID, ObjectType.NSX_SITE, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (nsxSite != null) {
                        site.setName(nsxSite.getName());
                    } else {
                        site = null;
                    }
                }
                nsxtNeighborStatus.setDestinationSite(site);
                nsxtNeighborStatuses.add(nsxtNeighborStatus);
                logger.info("Following RTEP stored. Destination RTEP : {}", nsxtNeighborStatus.getDestinationIp());
            } else {
                logger.error("Either RTEP source Ip or destination Ip not present for tn : {}", tn.getObjectGuid());
            }
        }
        nsxtTransportNodeRuntime.setNeighborStatus(nsxtNeighborStatuses);
        ret.add(nsxtTransportNodeRuntime);
    }

    /**
     * Creates or updates one RTEP vmknic per IP, with a GUID derived from the transport node GUID
     * and the IP. It fills the IP-to-reference map and registers each vmknic under the site GUID
     * and IP, so meshes of other sites can find it. A repeated IP maps to the same GUID and
     * reference.
     */
    private Set<Reference> storeAndFetchAllRTEPs(RemoteTunnelEndpoint rtep, NSXTTransportNode tn,
                                                 Reference transportNodeRef, List<IEntity> ret, Map<String, Reference> rtepIpToRef,
                                                 Reference site, EntityAssociationService entityAssocSvc) throws Exception {
        Set<Reference> vmknics = new HashSet<>();
        for (String ip : CollectionUtils.emptyIfNull(rtep.getIpAddressList())) {
            String rtepGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(tn.getObjectGuid(), ip);
            Vmknic vmknic = (Vmknic) sessionUtils.getOrCreateObject(customerId, rtepGuid, ObjectType.VMKNIC,
                    BaseCoreEntity.PropertyName._canonical.name());
            if (IpAddress.isIpV4(ip)) {
                vmknic.setIpAddresses(new HashSet<>(Arrays.asList(IpAddress.create(ip, 32))));
            } else {
                logger.warn("IPV6 {} ip found for {} gnic.", ip, rtepGuid);
            }
            vmknic.setName(ProgramFunctions.getServerNetworkInterfaceName(tn.getName(), ip));
            vmknic.setNicType(VmknicType.RTEP);
            vmknic.setServer(transportNodeRef);
            // A RTEP without a VLAN leaves the vmknic's existing layer2Network untouched.
            Reference vlanRef = getVlanFromRTEP(rtep);
            if (vlanRef != null) {
                vmknic.setLayer2Network(vlanRef);
            } else {
                logger.info("Vlan not set for RTEP {}, {}", rtepGuid, customerId);
            }
            // The subtype set is replaced with a single value on every store.
            vmknic.setSubTypes(Sets.newHashSet(819));
            ret.add(vmknic);
            Reference vmknicRef = sessionUtils.createRef(customerId, rtepGuid, ObjectType.VMKNIC);
            vmknics.add(vmknicRef);
            rtepIpToRef.put(ip, vmknicRef);
            // Without a site nothing is registered, so no other node can resolve this RTEP as a
            // destination.
            if (site != null) {
                setAssociatedEntity(vmknicRef.getModelKey(), site.getObjectGuid(), ip, customerId, entityAssocSvc);
            } else {
                logger.warn("No site present in NSXT manager where TN = {}", tn.getObjectGuid());
            }
        }
        return vmknics;
    }

    /**
     * Records the vmknic's model key in the association service under the site GUID and source IP.
     * getAssociatedEntity later looks it up by the same pair.
     */
    public void setAssociatedEntity(ModelKey vnicMK, String siteGUID, String sourceIp, int customerId,
                                    EntityAssociationService entityAssociationService) throws Exception {
        entityAssociationService.add(customerId, vnicMK, siteGUID, sourceIp);
    }

    /**
     * Returns one VMKNIC reference associated with the destination IP and site GUID. For example,
     * zero matches give null, and with two matches the set's iteration order decides which one is
     * returned.
     */
    public Reference getAssociatedEntity(String siteGUID, String destinationIp, int customerId,
                                         EntityAssociationService entityAssociationService) throws Exception {
        Set<Reference> vmknics = entityAssociationService.getAssociatedReferences(customerId, destinationIp, ObjectType.VMKNIC, siteGUID);
        return vmknics.size() > 0 ? vmknics.iterator().next() : null;
    }

    /**
     * With no VLAN it returns null. Otherwise it gets or creates the VLAN-based layer-2 network,
     * passing the VLAN id as both arguments, so VLAN 200 becomes Vlan.create(200, 200). A network
     * without a model key gets one before the canonical reference is built.
     */
    private Reference getVlanFromRTEP(RemoteTunnelEndpoint rtep) throws Exception {
        if (rtep.hasVlan()) {
            int transportVlanId = rtep.getVlan();
            Layer2Network rtepVlan = Layer2Utils.getOrCreateVlanBasedL2(customerId,
                    Vlan.create(transportVlanId, transportVlanId), (ISession) session);
            if (rtepVlan.getModelKey() == null) {
                ModelKey vlanMk = sessionUtils.getOrCreateModelKey(customerId, rtepVlan.getObjectGuid(),
                        ObjectType.VLAN_L2_NETWORK);
                rtepVlan.setModelKey(vlanMk);
            }
            return Reference.createCanonicalRef(rtepVlan);
        }
        return null;
    }

    /**
     * Gets the prefix length as a string from the IP and netmask and parses it to an int. A
     * non-numeric result throws NumberFormatException. The address is typed as an endpoint.
     */
    IpAddress getIpV4Address(String ipAddress, String netmask) {
        return IpAddress.create(ipAddress, Integer.parseInt(IpAddressUtils.getPrefixLengthFromIpMask(ipAddress, netmask)),
                IPAddressType.ENDPOINT);
    }

}
