/*
 * Converts a vCenter distributed switch's per-host port data into a virtual host switch, a
 * Veriflow device and virtual switch ports, stored through an ISession. processHostDvs is the
 * entry point: it loads the host, emits a delete inventory-change message instead when the switch
 * is an NSX-T converged one, and otherwise gets or creates the switch and device pair, runs
 * processDvPorts and stores the device objects. processDvPorts sorts each port by its connectee
 * nic type into a pnic, vmknic or vnic handler. Each handler looks up the backing canonical
 * object, adds the port key to the unresolved set when it is absent, and records port name to
 * numbered-interface key. The handlers share mutable maps and sets that the caller later uses to
 * build port groups and uplink MAC entries.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualSwitchPort;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.NSXTModelUtils;
import com.pelvanix.model.protobufs.Connectee;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchPortConnecteeConnecteeType;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configStore, _can and the port, device and message helpers used below are inherited from the
 * base converter.
 */
public class VeriflowVdsConvertor extends VeriflowVsphereBaseConverter {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowVdsConvertor.class);
    /**
     * Named after the runtime class; used only when storing the NSX-T manager nodes collected
     * during vnic handling.
     */
    private final DebugContext debugContext;

    public VeriflowVdsConvertor(ConfigStore configStore, ChangeEventQueue changeEventQueue) {
        super(configStore, changeEventQueue);
        debugContext = DebugContext.create(this.getClass().getSimpleName());
    }

    /**
     * Rebuilds the same "[dvsMor]-[hostMor]" vendor id and guid that processHostDvs uses for the
     * host switch, so the model key matches that device; for example dvs "dvs-1" and host "host-2"
     * give "[dvs-1]-[host-2]". The object id is fetched or created by blocking on the future, and
     * createSwitchPortDeleteSdms appends its messages to the caller's sdms list.
     */
    public void createVdsSwitchPortDeleteSdms(VeriflowVsphereService.DvsData dvsData, String hostMor,
            IReadSession session, List<SelfDescribingMessageDO> sdms) throws Exception {
        int cid = dvsData.getDvsModelKey().getCustomerId();
        String dvsHostDeviceVendorId = String.format("[%s]-[%s]", dvsData.getDvsMor(), hostMor);
        String deviceGuid = new GenericGuid(dvsHostDeviceVendorId, dvsData.getVcManagerId()).getGuid();
        Pair<Long, Boolean> objectIdWithStatus = configStore.getOrCreateObjectIdWithStatus(cid, deviceGuid).get();
        Long oid = objectIdWithStatus.getKey();
        ModelKey modelKey = ModelKey.create(cid, ObjectType.VIRTUAL_HOST_SWITCH, oid);
        createSwitchPortDeleteSdms(modelKey, hostMor, session, sdms);
    }

    /**
     * Returns true when the caller should skip the port, in two cases: the portgroup is absent
     * from the session, and then the port key is also added to unresolvedPorts, or the portgroup
     * is an overlay, with a non-zero VXLAN id or an NSX-T overlay check passing on its VLANs. Only
     * false lets the port be converted.
     */
    private boolean isNsxPortgroup(int cid, IReadSession session, String managerId, Set<String> unresolvedPorts,
            DVPort dvPort, String pgKey) throws InterruptedException, ExecutionException {
        String pgGuid = VMwareModelUtils.getDVPGPortKeyGuid(pgKey, managerId);
        ModelKey dvpgMk = new SessionUtils(session).getOrCreateModelKey(cid, pgGuid, ObjectType.DVPG);
        DistributedVirtualPortgroupData dvpg =
                (DistributedVirtualPortgroupData) session.get(dvpgMk, _can).get();
        if (dvpg ==  null) {
            logger.info("PG not found for pgkey {}, adding port to unresolved ports", pgKey);
            unresolvedPorts.add(dvPort.getKey());
            return true;
        } else if (dvpg.getVxLanId() != 0 || NSXTModelUtils.isOverlayNSXTPg(dvpg, dvpg.getVlans())) {
            logger.info("Ignoring vxlan/NSX-T pg {}", pgKey);
            return true;
        }
        return false;
    }

    /**
     * Can return null; the null is logged at error level, and processHostDvs then marks every port
     * of the host unresolved instead of converting them.
     */
    private HostData getHost(int cid, String hostMoref, String managerId, IReadSession session) throws Exception {
        String hostGuid = VMwareModelUtils.getObjectGuid(hostMoref, managerId);
        Pair<Long, Boolean> objectIdWithStatus = configStore.getOrCreateObjectIdWithStatus(cid, hostGuid).get();
        Long hostOid = objectIdWithStatus.getKey();
        HostData hostData = (HostData) session.get(new ModelKey(cid, ObjectType.HOST.getNumber(), hostOid), _can).get();
        if (hostData == null) {
            logger.error("No host found for host {} at time {}", hostGuid, session.getSessionInitTime());
        }
        return hostData;
    }

    /**
     * The dv port key and the connectee nic key become the port keys, and the name is passed as
     * null, unlike LAG ports, which pass one composite key twice and an explicit name.
     */
    protected VirtualSwitchPort createVirtualSwitchPortFromDvPort(int cid, String switchMoref,
            String managerId,
            VirtualHostSwitch hostSwitch, DVPort dvPort,
            SessionUtils sessionUtils) throws Exception {
        return createVirtualSwitchPort(cid, switchMoref, managerId, hostSwitch, dvPort.getKey(),
                dvPort.getConnectee().getNicKey(),
                null, sessionUtils);
    }

    /**
     * Handles a dv port connected to a vmknic; the port is marked unresolved if the vmknic is not present.
     */
    private void handleVdsVmknicPort(String hostMoref, int cid, ISession session, String managerId, HostData host,
            Device dvsDevice, DVPort dvPort, VirtualSwitchPort vsp, VirtualHostSwitch hostSwitch,
            Set<String> unresolvedPorts, Map<String, String> portNameToContextMkMap) throws Exception {
        DVPortProps portProps = new DVPortProps(dvPort);
        logger.info("Processing vmknic port {}", portProps);
        // Built with the same helper as the pnic guid, from manager, host and nic key; looking it
        // up with the VMKNIC object type is what selects the vmknic.
        String vmknicGuid = ProgramFunctions
                .getHostPnicSwitchPortGuid(managerId, hostMoref, dvPort.getConnectee().getNicKey());
        Pair<Long, Boolean> objectIdWithStatus = configStore.getOrCreateObjectIdWithStatus(cid, vmknicGuid).get();
        Long vmkOid = objectIdWithStatus.getLeft();
        Vmknic vmknic =
                (Vmknic) session.get(new ModelKey(cid, ObjectType.VMKNIC.getNumber(), vmkOid), _can)
                        .get();
        if (vmknic == null) {
            logger.info("vmknic not found for {}..", vmknicGuid);
            unresolvedPorts.add(dvPort.getKey());
            return;
        }
        // The port is named from the host's OS hostname and the nic key, for example "esx01-vmk0".
        handleVmknicPort(vmknic, vsp,
                String.format("%s-%s", host.getOSHostName(), dvPort.getConnectee().getNicKey()), host,
                dvsDevice, hostSwitch, portProps.getPortName(),
                portProps.getNativeVlan(), portProps.isLinkUp(),
                portProps.isTrunk(), dvPort.getPgKey(), portProps.getVlanRanges(), cid, session);

        // Later read by addUplinkMacEntries in processDvPorts to tie a port name to its numbered
        // interface.
        portNameToContextMkMap.put(portProps.getPortName(), getMkString(vsp.getNumberedInterface()));
    }

    /**
     * Handles a dv port connected to a pnic, using its existing {@link com.pelvanix.model.core.SwitchPort}
     * and creating the LAG port when the pnic is a LAG member.
     */
    private void handleVdsPnicPort(String hostMoref, int cid, ISession session, String managerId, String hostName,
            Device dvsDevice,
            DVPort dvPort, String dvsMor, Map<Pair<String, String>, Set<String>> lagToPnicKeys,
            Map<String, String> uplinkNameToVmnic, VirtualSwitchPort vsp, VirtualHostSwitch hostSwitch,
            Set<String> unresolvedPorts, Map<String, String> portNameToContextMkMap,
            Set<String> ignoreUplinkPortsForMacEntry) throws Exception {
        DVPortProps portProps = new DVPortProps(dvPort);
        logger.info("Processing pnic port {}", portProps);
        String nicKey = dvPort.getConnectee().getNicKey();
        // The proxy host id, not hostMoref, is what the LAG map keys are compared against.
        String hostId = dvPort.getProxyHost().getVal();
        String pnicGuid = ProgramFunctions
                .getHostPnicSwitchPortGuid(managerId, hostMoref, nicKey);
        Pair<Long, Boolean> objectIdWithStatus = configStore.getOrCreateObjectIdWithStatus(cid, pnicGuid).get();
        Long pnicOid = objectIdWithStatus.getKey();
        SwitchPort pnic =
                (SwitchPort) session.get(new ModelKey(cid, ObjectType.SWITCH_PORT.getNumber(), pnicOid), _can)
                        .get();
        if (pnic == null) {
            unresolvedPorts.add(dvPort.getKey());
            return;
        }
        // The uplink is recorded only once its pnic resolves, so an unresolved uplink is left out
        // of the port group active and standby lists built later.
        uplinkNameToVmnic.put(dvPort.getName(), nicKey);
        // Up only if the dv port reports link up and the pnic's operational status is UP; either
        // one down gives a down link.
        boolean isLinkUp = portProps.isLinkUp()
                && pnic.getOperationalStatus() == OperationalStatus.UP;
        logger.info("Is link up : {}", isLinkUp);
        String lagName = null;
        // Finds the first LAG on this host whose member set holds this nic; for example, key
        // (host-9, lag1) with members {vmnic0, vmnic1} matches nic vmnic0 on host-9 and sets
        // lagName to lag1.
        for (Map.Entry<Pair<String, String>, Set<String>> entry : lagToPnicKeys.entrySet()) {
            String lagHostId = entry.getKey().getLeft();
            Set<String> lagPnicKeys = entry.getValue();
            if (lagHostId.equals(hostId) && lagPnicKeys.contains(nicKey)) {
                lagName = entry.getKey().getRight();
                String vspName = String.format("%s-%s", hostName, lagName);
                // The get with Pair.of(hostId, lagName) returns the same member set as the matched
                // entry's value.
                handleVdsLagPort(lagName, lagToPnicKeys.get(Pair.of(hostId, lagName)),
                        dvsMor, hostId, cid, managerId, vspName, dvPort.getPgKey(), portProps, hostSwitch,
                        dvsDevice, session);
                // Maps the LAG name to itself so a port group that lists the LAG as an uplink
                // resolves to the LAG name; putIfAbsent keeps the first mapping when several
                // members are processed.
                uplinkNameToVmnic.putIfAbsent(lagName, lagName);
                break;
            }
        }
        // lagName stays null when the pnic is not in any LAG on this host.
        handlePnicPort(pnic, vsp, String.format("%s-%s", hostName, nicKey),
                dvsDevice, hostSwitch, portProps.getPortName(),
                portProps.getNativeVlan(), isLinkUp, portProps.isTrunk(),
                dvPort.getPgKey(), portProps.getVlanRanges(), cid, lagName, session, ignoreUplinkPortsForMacEntry);
        portNameToContextMkMap.put(portProps.getPortName(), getMkString(vsp.getNumberedInterface()));
    }

    /**
     * Returns early when the device already has an interface with the LAG name, so only the first
     * member pnic processed creates the bundled port and its interface.
     */
    private void handleVdsLagPort(String lagName, Set<String> lagMemberNames, String dvsMor,
            String hostId, int cid, String managerId, String vspName,
            String portGroupKey, DVPortProps pnicPortProps,
            VirtualHostSwitch hostSwitch, Device dvsDevice, ISession session)
            throws Exception {
        if (dvsDevice.findInterfaceByName(lagName) != null) {
            return;
        }
        SessionUtils sessionUtils = new SessionUtils(session);
        String lagGuid = GuidUtils.
                getDvsLagSwitchPortGuid(CommonUtils.extractHostname(managerId), dvsMor, hostId, lagName);
        ModelKey lagMk = sessionUtils.getOrCreateModelKey(cid, lagGuid, ObjectType.BUNDLED_SWITCH_PORT);
        // A composite key such as "host-9-lag1", used for both port keys so every member maps to
        // one port.
        String portKey = hostId + "-" + lagName;
        VirtualSwitchPort vsp = createVirtualSwitchPort(cid, dvsMor, managerId,
                hostSwitch, portKey, portKey, vspName, sessionUtils);
        // The numbered interface points at the bundled switch port model key, and the same key is
        // passed to the device interface, linking the two.
        vsp.setNumberedInterface(new Reference(lagMk));
        storePort(cid, hostSwitch, vsp, session);
        // The interface carries the LAG member nic keys and takes trunk, native VLAN and VLAN
        // ranges from the member pnic port that triggered it.
        VeriflowVmwareConverterUtils.createInterface(dvsDevice, vsp.getModelKey().getKey(), lagName, null, null,
                null,
                true, pnicPortProps.isTrunk(), pnicPortProps.getNativeVlan(),
                pnicPortProps.getVlanRanges(), portGroupKey, null, null, null,
                false, lagMemberNames, null, lagMk.getKey());
    }

    /**
     * Resolves the vnic through the connected VM's guid and the connectee nic key. The port is
     * unresolved when the vnic is absent; handleVnicPort also receives the unresolved set and the
     * NSX-T manager node set to fill.
     */
    private void handleVdsVnicPort(String hostMor, int cid, ISession session,
            @Nullable VeriflowNsxTMpNodesData.DvsNsxNodesData data, String managerId, Set<String> unresolvedPorts,
            VirtualHostSwitch hostSwitch, Device dvsDevice, Set<NSXTMPNode> mpNodesToUpdate,
            DVPort dvPort, VirtualSwitchPort vsp, Map<String, String> portNameToContextMkMap)
            throws Exception {
        DVPortProps portProps = new DVPortProps(dvPort);
        logger.info("Processing vnic port {}", portProps);
        Connectee connectee = dvPort.getConnectee();
        String vmGuid =
                VMwareModelUtils.getObjectGuid(connectee.getConnectedEntity().getVal(), managerId);
        String vnicGuid = ProgramFunctions
                .getServerNetworkInterfaceObjectGuid(vmGuid, connectee.getNicKey());
        Pair<Long, Boolean> objectIdWithStatus = configStore.getOrCreateObjectIdWithStatus(cid, vnicGuid).get();
        Long vnicObjectId = objectIdWithStatus.getLeft();
        ModelKey vnicModelKey = new ModelKey(cid, ObjectType.VNIC.getNumber(), vnicObjectId);
        Vnic vnic =
                (Vnic) session.get(vnicModelKey, _can).get();
        if (vnic == null) {
            logger.info("vnic with guid {} not present", vnicGuid);
            unresolvedPorts.add(dvPort.getKey());
            return;
        }
        handleVnicPort(vnic, vsp, dvPort.getKey(), data,
                dvsDevice, hostSwitch, hostMor, portProps.getNativeVlan(),
                portProps.isLinkUp(), portProps.isTrunk(), dvPort.getPgKey(),
                portProps.getVlanRanges(), mpNodesToUpdate, unresolvedPorts, cid, session);
        // Keyed by the virtual switch port's name, whereas the pnic and vmknic handlers key by the
        // port-properties name.
        portNameToContextMkMap.put(vsp.getName(), getMkString(vsp.getNumberedInterface()));
    }

    /**
     * Returns a message only in the converged-switch case when a host switch from an earlier run
     * still exists; every other path stores objects through the session and returns empty.
     */
    public Optional<SelfDescribingMessageDO> processHostDvs(String hostMor,
            VeriflowVsphereService.DvsData dvsData, int cid, ISession session,
            ConcurrentMap<String, Set<String>> hostUnresolvedPorts,
            @Nullable VeriflowNsxTMpNodesData.DvsNsxNodesData data)
            throws Exception {
        Map<String, DVPort> dvPorts = dvsData.getHostToPort().get(hostMor);
        // A host with no ports in the DVS data is not added to hostUnresolvedPorts.
        if (NullOrEmpty.isTrue(dvPorts)) {
            logger.info("No ports for host {}", hostMor);
            return Optional.empty();
        }
        String dvsMor = dvsData.getDvsMor();
        String managerId = dvsData.getVcManagerId();

        logger.info("Start processing for dvs {}, host {}, manager {}", dvsMor, hostMor, managerId);
        SessionUtils sessionUtils = new SessionUtils(session);
        Set<String> unresolvedPorts = new HashSet<>();
        HostData host = getHost(cid, hostMor, managerId, session);

        if (host == null) {
            logger.info("Not processing the host {} as host canonical object not present...",
                    hostMor);
            // putIfAbsent keeps the first set recorded for a host, so a later call for the same
            // host does not replace it.
            unresolvedPorts.addAll(dvsData.getHostToPort().get(hostMor).keySet());
            hostUnresolvedPorts.putIfAbsent(hostMor, unresolvedPorts);
        } else {
            String dvsHostDeviceVendorId = String.format("[%s]-[%s]", dvsMor, hostMor);
            // A converged switch is not converted here; any host switch made earlier from vSphere
            // data must be removed instead.
            if (isCvds(cid, session, dvsMor, managerId, host)) {
                logger.info("Not processing the dvs {} host {} as it is cvds", dvsMor,
                        host.getModelKey());
                String deviceGuid = new GenericGuid(dvsHostDeviceVendorId, managerId).getGuid();
                VirtualHostSwitch hostSwitch = (VirtualHostSwitch) sessionUtils
                        .get(cid, deviceGuid, ObjectType.VIRTUAL_HOST_SWITCH,
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                if (hostSwitch != null) {
                    logger.info("Emitting delete sdm for previous device created from vSpgere {}",
                            hostSwitch.getModelKey());
                    // The change message is keyed by the parent virtual switch and lists the host
                    // switch key to delete, stamped with the session's init time.
                    Optional<SelfDescribingMessageDO> sdm = Optional
                            .of(super.createInventoryChangeSDM(
                                    hostSwitch.getVirtualSwitch().getModelKey().getKey(),
                                    session.getSessionInitTime(), Sets.newHashSet(hostSwitch.getModelKey().getKey())));
                    return sdm;
                }
                return Optional.empty();
            }
            // The device name joins the DVS name and the host name with a hyphen, for example
            // "dvs-A-esx01".
            String deviceName = dvsData.getName() + "-" + host.getName();
            Pair<VirtualHostSwitch, Device> devices =
                    getOrCreateDevices(dvsHostDeviceVendorId, managerId,
                            deviceName, dvsData.getDvsModelKey(), host, ObjectType.DVS, cid, session.getSessionInitTime(),
                            sessionUtils);
            VirtualHostSwitch hostSwitch = devices.getLeft();
            Device dvsDevice = devices.getRight();
            processDvPorts(hostMor, cid, session, data, dvPorts, dvsMor, managerId, sessionUtils,
                    unresolvedPorts, host, hostSwitch, dvsDevice, dvsData);
            // Runs after all ports are converted, so statistics include the interfaces and MAC
            // entries that processDvPorts added.
            updateStatisticsAndStoreDeviceObjects(dvsDevice, hostSwitch, cid, session);
            logger.info("Done Processing for dvs {}, host {}, manager {}",
                    dvsMor, hostMor, managerId);
            logger.info("Unresolved Port keys = " + unresolvedPorts);
            hostUnresolvedPorts.putIfAbsent(hostMor, unresolvedPorts);
        }

        return Optional.empty();
    }

    /**
     * Follows host to its first fabric node, then to its transport node, then to that node's host
     * switches; any missing link in the chain gives false.
     */
    private boolean isCvds(int cid, ISession session, String dvsMor,
            String managerId, HostData host) throws Exception {
        if (NullOrEmpty.isTrue(host.getNodes())) {
            return false;
        }

        // Only the first node reference of the host is looked at.
        Reference prevFnRef = host.getNodes().iterator().next();
        NSXTFabricNode fabricNode =
                (NSXTFabricNode) session.get(prevFnRef.getModelKey(), _can).get();

        if (fabricNode == null) {
            return false;
        }
        Reference tnRef = fabricNode.getTransportNode();
        NSXTTransportNode transportNode =
                (NSXTTransportNode) session.get(tnRef.getModelKey(), _can).get();
        if (transportNode == null) {
            return false;
        }

        // If any of the host switch has same UUID as the dvs , then host switch is cvds.
        // A host in a cluster can have different host switches all can have same type, so even if one host switch in the list of
        // host switches of a host belong to this dvs, it is a cvds
        for (Reference hostSwitchRef : CollectionUtils.emptyIfNull(transportNode.getHostSwitches())) {
            NSXTHostVirtualSwitch hostVirtualSwitch =
                    (NSXTHostVirtualSwitch) session.get(hostSwitchRef.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            if (hostVirtualSwitch == null) {
                logger.info("Host virtual switch not present skipping. hostSwitch mk {}",
                        hostSwitchRef.getModelKey());
                continue;
            }
            if (NSXTModelUtils.isCvds(hostVirtualSwitch)) {
                String uuid = hostVirtualSwitch.getUuid();
                // The DVS is looked up again for each converged host switch; a missing DVS means
                // no match.
                DistributedVirtualSwitchData dvs = getDvs(cid, dvsMor, managerId, session);
                if (dvs != null && dvs.getUuid().equalsIgnoreCase(uuid)) {
                    return true;
                }
            }
        }

        return false;
    }

    private DistributedVirtualSwitchData getDvs(int cid, String dvsMoref, String managerId,
            IReadSession session) throws Exception {
        String dvsGuid = VMwareModelUtils.getObjectGuid(dvsMoref, managerId);
        Pair<Long, Boolean> objectIdWithStatus = configStore.getOrCreateObjectIdWithStatus(cid, dvsGuid).get();
        Long dvsOid = objectIdWithStatus.getKey();
        DistributedVirtualSwitchData dvsData = (DistributedVirtualSwitchData) session
                .get(new ModelKey(cid, ObjectType.DVS.getNumber(), dvsOid), _can).get();
        if (dvsData == null) {
            logger.error("No DVS found for dvs {} at time {}", dvsGuid, session.getSessionInitTime());
        }
        return dvsData;
    }

    /**
     * Returns the union of uplink names, as vmnic or LAG names, in the active and standby lists of
     * every port group seen; the ignored uplinks are still included here even though their MAC
     * entries are skipped.
     */
    public Pair<Set<String>, Set<String>> processDvPorts(String hostMor, int cid, ISession session,
            @Nullable VeriflowNsxTMpNodesData.DvsNsxNodesData data, Map<String, DVPort> dvPorts, String dvsMor,
            String managerId, SessionUtils sessionUtils, Set<String> unresolvedPorts, HostData host,
            VirtualHostSwitch hostSwitch, Device dvsDevice, VeriflowVsphereService.DvsData dvsData) throws Exception {
        Map<String, String> uplinkNameToVmnic = new HashMap<>();
        String hostName = host.getOSHostName();
        Set<NSXTMPNode> mpNodesToUpdate = new HashSet<>();
        Map<String, String> portNameToContextMkMap = new HashMap<>();
        Set<String> ignoreUplinkMacEntry = new HashSet<>();
        for (DVPort dvPort : dvPorts.values()) {
            String pgKey = dvPort.getPgKey();
            // isNsxPortgroup adds ports with a missing portgroup to the unresolved set itself;
            // overlay ports are skipped without that.
            if (isNsxPortgroup(cid, session, managerId, unresolvedPorts, dvPort, pgKey)) continue;
            // Ports with no connectee or no nic key are skipped without being marked unresolved.
            if (!dvPort.hasConnectee() ||  java.util.Objects.equals(dvPort.getConnectee().getNicKey(), null) ) {
                logger.warn("dvPort.getConnectee() is null for dvPort {}", dvPort.getKey());
                continue;
            }
            // The virtual switch port is created before dispatch; a connectee of any other nic
            // type reaches no handler.
            VirtualSwitchPort vsp = createVirtualSwitchPortFromDvPort(cid, dvsMor, managerId,
                    hostSwitch, dvPort, sessionUtils);
            Connectee connectee = dvPort.getConnectee();
            if (connectee.getNicType().
                    equals(DistributedVirtualSwitchPortConnecteeConnecteeType.PNIC.value())) {
                handleVdsPnicPort(hostMor, cid, session, managerId, hostName, dvsDevice, dvPort,
                        dvsMor, dvsData.getLagToPnicKeys(), uplinkNameToVmnic, vsp, hostSwitch,
                        unresolvedPorts, portNameToContextMkMap, ignoreUplinkMacEntry);
            } else if (connectee.getNicType().equals(DistributedVirtualSwitchPortConnecteeConnecteeType.HOST_VMK_VNIC.value())) {
                handleVdsVmknicPort(hostMor, cid, session, managerId, host, dvsDevice, dvPort, vsp,
                        hostSwitch, unresolvedPorts, portNameToContextMkMap);
            } else if (connectee.getNicType()
                    .equals(DistributedVirtualSwitchPortConnecteeConnecteeType.VM_VNIC.value())) {
                handleVdsVnicPort(hostMor, cid, session, data, managerId, unresolvedPorts,
                        hostSwitch, dvsDevice, mpNodesToUpdate, dvPort, vsp, portNameToContextMkMap);
            }
        }
        // Manager nodes gathered by the vnic handlers are stored once each after the loop; the set
        // removes duplicates across ports.
        for (NSXTMPNode nsxtmpNode : mpNodesToUpdate) {
            session.store(cid, _can, nsxtmpNode, debugContext);
        }
        Set<PortGroup> portGroups = new HashSet<>();
        Set<String> seenPortGroups = new HashSet<>();
        // Builds one PortGroup per distinct portgroup key from the first port seen with that key,
        // translating uplink names through uplinkNameToVmnic and dropping any without a mapping;
        // for example active ["Uplink 1", "Uplink 2"] with only Uplink 1 mapped to vmnic0 gives
        // ["vmnic0"].
        for (DVPort dvPort : dvPorts.values()) {
            if (!seenPortGroups.contains(dvPort.getPgKey())) {
                List<String> activePorts = new ArrayList<>();
                List<String> standbyPorts = new ArrayList<>();
                for (String activePort : dvPort.getActivePortsList()) {
                    if (uplinkNameToVmnic.containsKey(activePort)) {
                        activePorts.add(uplinkNameToVmnic.get(activePort));
                    }
                }
                for (String standbyPort : dvPort.getStandbyPortsList()) {
                    if (uplinkNameToVmnic.containsKey(standbyPort)) {
                        standbyPorts.add(uplinkNameToVmnic.get(standbyPort));
                    }
                }
                PortGroup portGroup =
                        new PortGroup(dvPort.getPgKey(), activePorts, standbyPorts);
                portGroups.add(portGroup);
                seenPortGroups.add(portGroup.getName());
            }
        }
        Set<String> allActivePorts = new HashSet<>();
        Set<String> allStandbyPorts = new HashSet<>();
        // The set is filled by the pnic handling when an uplink's MAC entries must be left out; a
        // non-empty set is only logged here.
        if (NullOrEmpty.isFalse(ignoreUplinkMacEntry)) {
            logger.info("Feature flag enableNAVCiscoUCSFEX is on, not adding add uplink"
                            + " mac entries {} to mac table", ignoreUplinkMacEntry.toString());
        }
        // Ignored uplinks are removed from the copies passed to addUplinkMacEntries, while the
        // returned sets take the full lists.
        for (PortGroup portGroup : portGroups) {
            List<String> activePortsToAdd = new ArrayList<>();
            activePortsToAdd.addAll(portGroup.getActivePorts());
            activePortsToAdd.removeAll(ignoreUplinkMacEntry);
            List<String> standbyPortsToAdd = new ArrayList<>();
            standbyPortsToAdd.addAll(portGroup.getStandbyPorts());
            standbyPortsToAdd.removeAll(ignoreUplinkMacEntry);
            VeriflowVmwareConverterUtils.addUplinkMacEntries(dvsDevice, portGroup.getName(),
                    activePortsToAdd, standbyPortsToAdd, portNameToContextMkMap);
            allActivePorts.addAll(portGroup.getActivePorts());
            allStandbyPorts.addAll(portGroup.getStandbyPorts());
        }
        return Pair.of(allActivePorts, allStandbyPorts);
    }
}
