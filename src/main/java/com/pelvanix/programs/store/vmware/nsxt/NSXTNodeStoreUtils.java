/*
 * Builds the NSX-T fabric node model and its related host records from one node's JSON record. The
 * constructor reads the JSON fields once into final state, and all later calls use them.
 * attachFNProperties sets identity, name, IP addresses and the transport node reference, and
 * processFNProperties then maps type-specific details, may add a KVM or bare-metal host entity to
 * the caller's list, and may add host-mapping or standalone-host event messages to the caller's
 * message list. processFNProperties reads the node type and manager that attachFNProperties sets,
 * so attachFNProperties is called first on the same node.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaremetalHost;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.KVMHost;
import com.pelvanix.model.core.OSInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.HostNodeMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTNodeStoreUtils {

    private final String entityId;
    private final String displayName;
    private final String managerId;
    /**
     * Every entry of "ip_addresses" is kept, with no filtering.
     */
    private final List<String> ipAddresses;
    /**
     * Kept raw here; only non link-local IPv4 entries reach the model, in attachFNProperties.
     */
    private final List<String> discoveredIpAddresses;
    private final String fqdn;
    private final String resourceType;
    private final int customerId;
    private final SessionUtils sessionUtils;
    private final JsonObject entityData;
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Derived only from entityId and managerId, so the same node under the same manager gets the
     * same guid in every run.
     */
    private final String nodeGuid;
    /**
     * Taken from the session start time and used as the timestamp of every message built here, so
     * all messages from one session share it.
     */
    protected long currentTime;
    private final ISession session;
    private final boolean enableKvm;
    private final boolean enableBm;
    private final boolean breakVcDependency;

    /**
     * A missing "ip_addresses" or "discovered_ip_addresses" array leaves the list empty. The
     * session must be non-null because its init time is read here.
     */
    public NSXTNodeStoreUtils(JsonObject jsonObject, String entityId,
                              String managerId, int customerId, SessionUtils sessionUtils, ISession session, boolean enableKvm, boolean enableBm, boolean breakVcDependency) {
        this.entityData = jsonObject;
        this.managerId = managerId;
        this.entityId = entityId;
        this.displayName = CommonUtils.getAsString(jsonObject, "display_name");
        this.resourceType = CommonUtils.getAsString(jsonObject, "resource_type");
        this.fqdn = CommonUtils.getAsString(jsonObject, "fqdn");
        this.ipAddresses = new LinkedList<>();
        JsonArray ipAddressesJsonArray = jsonObject.getAsJsonArray("ip_addresses");
        if (ipAddressesJsonArray != null) {
            for (JsonElement ipAddress : ipAddressesJsonArray) {
                ipAddresses.add(ipAddress.getAsString());
            }
        }
        this.customerId = customerId;
        this.discoveredIpAddresses = new ArrayList<>();
        JsonArray discoveredIpAddressesJsonArray = jsonObject.getAsJsonArray("discovered_ip_addresses");
        if (discoveredIpAddressesJsonArray != null) {
            for (JsonElement ipAddress : discoveredIpAddressesJsonArray) {
                discoveredIpAddresses.add(ipAddress.getAsString());
            }
        }
        this.sessionUtils = sessionUtils;
        this.nodeGuid = new GenericGuid(this.entityId, managerId).getGuid();
        this.session = session;
        this.currentTime = this.session.getSessionInitTime();
        this.enableKvm = enableKvm;
        this.enableBm = enableBm;
        this.breakVcDependency = breakVcDependency;
    }

    public void attachFNProperties(NSXTFabricNode fabricNode, Reference managerRef) throws Exception {

        fabricNode.setObjectGuid(nodeGuid);

        // An existing model key is kept; a new one is looked up or created only when the node has
        // none.
        if (null == fabricNode.getModelKey()) {
            fabricNode.setModelKey(sessionUtils.getOrCreateModelKey(customerId,
                    nodeGuid, ObjectType.NSXT_FABRIC_NODE));
        }

        fabricNode.setName(this.displayName);
        fabricNode.setManager(managerRef);
        fabricNode.setVendorId(this.entityId);
        fabricNode.setAssetIdentifier(this.displayName);
        fabricNode.setNodeType(this.resourceType);

        // Each address goes in as a single-host /32 endpoint, and the set merges the configured
        // and discovered lists.
        Set<IpAddress> ipAddresses = new HashSet<>();
        for (String ip : CollectionUtils.emptyIfNull(this.ipAddresses)) {
            ipAddresses.add(IpAddress.create(ip, 32, IPAddressType.ENDPOINT));
        }

        // only non link-local IPv4 addresses are taken from the discovered ones
        for (String ip : CollectionUtils.emptyIfNull(this.discoveredIpAddresses)) {
            if (IpAddressUtils.isIPv4Address(ip) && !IpAddressUtils.isLinkLocal(ip)) {
                ipAddresses.add(IpAddress.create(ip, 32, IPAddressType.ENDPOINT));
            }
        }

        fabricNode.setIpAddresses(ipAddresses);

        fabricNode.setFqdn(this.fqdn);

        // The transport node guid is built from the same entity id and manager id as this node, so
        // the fabric node points to the transport node that carries its vendor id.
        String tnGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, this.entityId, this.managerId);
        fabricNode.setTransportNode(sessionUtils.createRef(this.customerId, tnGuid, ObjectType.NSXT_TRANSPORT_NODE));
    }

    /**
     * Matches resource types without regard to case; any type other than EdgeNode or HostNode gets
     * no type-specific mapping. New host entities go into ret and new messages into sdms, and both
     * lists belong to the caller.
     */
    public void processFNProperties(NSXTFabricNode fabricNode, String computeManager, String hostMoid, boolean hasVm,
                                    List sdms, List<IEntity> ret) throws Exception {

        if ("EdgeNode".equalsIgnoreCase(this.resourceType)) {
            mapEdgeNodeProperties(fabricNode, this.entityData);
        } else if ("HostNode".equalsIgnoreCase(this.resourceType)) {
            mapHostNodeProperties(fabricNode, this.entityData);
            // Only KVM and bare-metal results create an entity here; HOST (ESXi) and NONE fall to
            // the default branch and create nothing.
            ObjectType oT = identifyHost(fabricNode.getOsInfo());

            switch(oT.getNumber()) {
                case ObjectType.BAREMETAL_HOST_VALUE:
                    createOrUpdateBmHost(fabricNode, ret, this.enableBm);
                    break;
                case ObjectType.KVM_HOST_VALUE:
                    createOrUpdateKvmHost(fabricNode, ret);
                    break;
                default:
                    break;
            }
        }

        // The vCenter lookup runs only while the VC dependency is kept and a compute manager
        // address is given.
        if (!breakVcDependency && NullOrEmpty.isFalse(computeManager)) {
            VCManager vc[] = new VCManager[1];
            vc[0] = new VmwareUtils(session).getVCByIPorFQDN(customerId, computeManager).orNull();

            // If no vCenter matches the IP or FQDN, vcRef and server stay as they were and no
            // mapping message is sent.
            if (vc[0] != null) {
                fabricNode.setVcRef(new Reference(vc[0].getModelKey()));
                if (NullOrEmpty.isFalse(hostMoid)) {
                    // The host guid combines the host moid with the vCenter's guid, so the same
                    // moid under two vCenters gives two different hosts.
                    String hostGuid = VMwareModelUtils.getObjectGuid(hostMoid, vc[0].getObjectGuid());

                    fabricNode.setServer(sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST));

                    // Tells downstream consumers that this ESXi host and this fabric node belong
                    // together, keyed by host moid.
                    HostNodeMapping hnMap = HostNodeMapping.newBuilder().setHostGuid(hostGuid).setNodeGuid(nodeGuid).build();
                    SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                            .setType("com.pelvanix.model.change.MapHostFabricNode")
                            .setSourceId(this.getClass().getName())
                            .setHashKey(hostMoid)
                            .setTimestamp(currentTime)
                            .addPayloads(hnMap.toByteString())
                            .build();

                    sdms.add(sdm);
                }
            }
        }

        // In this mode the lookup above is skipped, so vcRef is whatever the node already carried.
        // The check applies only to ESXi host nodes, and the node type is compared with its exact
        // case.
        if (breakVcDependency && "HostNode".equals(fabricNode.getNodeType()) && "ESXI".equals(fabricNode.getOsInfo().getType())) {
            sdms.addAll(checkAndAddStandaloneHostsWithoutVcEvent(fabricNode, hasVm));
        }
    }

    /**
     * Always returns exactly one message. OPEN only when the host has VMs and no vCenter
     * reference; every other case, including a host without VMs, sends CLOSE.
     */
    private List<SelfDescribingMessageDO> checkAndAddStandaloneHostsWithoutVcEvent(NSXTFabricNode fabricNode, boolean hasVm) {
        List<SelfDescribingMessageDO>  ret = new ArrayList<>();
        if (hasVm && fabricNode.getVcRef() == null) { // open event conditions
            ret.add(getCustomEventSDM(fabricNode, CustomEventInfo.OperationType.OPEN));
            logger.info("vcRef for Fabric node - {} and NSX-T Manager - {} not found. Raising an event for standalone host without vCenter."
                    , fabricNode.getModelKey(), fabricNode.getManager().getModelKey());
        } else { // close event conditions
            ret.add(getCustomEventSDM(fabricNode, CustomEventInfo.OperationType.CLOSE));
            logger.info("vcRef for Fabric node - {} and NSX-T Manager - {} found. Closing the event for standalone host without vCenter."
                    , fabricNode.getModelKey(), fabricNode.getManager().getModelKey());
        }
        return ret;
    }

    private SelfDescribingMessageDO getCustomEventSDM(NSXTFabricNode fabricNode, CustomEventInfo.OperationType operationType) {
        // Recomputes the transport node guid from the node's vendor id, so it matches the
        // reference set in attachFNProperties.
        String transportNodeGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, fabricNode.getVendorId(), this.managerId);
        ModelKey transportNodeMk = sessionUtils.getOrCreateModelKey(customerId, transportNodeGuid, ObjectType.NSXT_TRANSPORT_NODE);
        // The event is attached to the fabric node and lists the manager and transport node as
        // related objects, with the manager also given as the event's owner.
        return NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTStandaloneHostsWithoutVcEvent, fabricNode.getModelKey(),
                Lists.newArrayList(fabricNode.getManager().getModelKey(), transportNodeMk), fabricNode.getManager().getModelKey(), operationType, currentTime);
    }

    private void createOrUpdateKvmHost(NSXTFabricNode fabricNode, List<IEntity> ret) {
        // With the feature off, nothing is added to ret and the node gets no server reference.
        if(!this.enableKvm){
            logger.info("KVM node detected for fabric node {} but feature is not enabled for that.", fabricNode.getModelKey());
            return;
        }

        // The guid depends only on vendor id and manager, so repeated runs update the same KVM
        // host rather than adding new ones.
        final String kvmHostGuid = NSXTGuidCreator.createGuid(ObjectType.KVM_HOST, fabricNode.getVendorId(), this.managerId);

        try {
            KVMHost kvmHost = sessionUtils.getOrCreateObject(customerId, kvmHostGuid, ObjectType.KVM_HOST, BaseCoreEntity.PropertyName._canonical.name());
            kvmHost.setVendorId(fabricNode.getVendorId());
            kvmHost.setObjectGuid(kvmHostGuid);
            kvmHost.setName(fabricNode.getName());
            // The OS type string, such as one ending in KVM, is stored as the host's full OS name.
            kvmHost.setOsFullName(fabricNode.getOsInfo().getType());
            kvmHost.setManager(fabricNode.getManager());
            kvmHost.setVersion(fabricNode.getOsInfo().getVersion());
            fabricNode.setServer(sessionUtils.createRef(this.customerId, kvmHostGuid, ObjectType.KVM_HOST));
            ret.add(kvmHost);
        } catch(Exception e) {
            logger.error("Error while creating KVM Host for fabric node {} and managerId {}", fabricNode.getModelKey(), this.managerId, e);
            // Failures are logged with context and rethrown unchecked, which stops processing of
            // this node.
            throw Throwables.propagate(e);
        }
    }

    private void createOrUpdateBmHost(NSXTFabricNode fabricNode, List<IEntity> ret, boolean enableBm) {
        // Checks the passed flag, which the only caller fills from the enableBm field.
        if(!enableBm){
            logger.info("Baremetal node detected for fabric node {} but feature is not enabled for that.", fabricNode.getModelKey());
            return;
        }

        // Same guid scheme as the KVM host, keyed by BAREMETAL_HOST, so one node id under one
        // manager maps to one bare-metal host.
        final String bmHostGuid = NSXTGuidCreator.createGuid(ObjectType.BAREMETAL_HOST, fabricNode.getVendorId(), this.managerId);

        try {
            BaremetalHost bmHost = sessionUtils.getOrCreateObject(customerId, bmHostGuid, ObjectType.BAREMETAL_HOST, BaseCoreEntity.PropertyName._canonical.name());
            bmHost.setVendorId(fabricNode.getVendorId());
            bmHost.setObjectGuid(bmHostGuid);
            bmHost.setName(fabricNode.getName());
            bmHost.setManager(fabricNode.getManager());
            bmHost.setOsFullName(fabricNode.getOsInfo().getType());
            bmHost.setVersion(fabricNode.getOsInfo().getVersion());
            fabricNode.setServer(sessionUtils.createRef(this.customerId, bmHostGuid, ObjectType.BAREMETAL_HOST));
            ret.add(bmHost);
        } catch (Exception e) {
            logger.error("Error while storing BM host for fabric node {} and managerId {}", fabricNode.getModelKey(), this.managerId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Classifies by the OS type's case-insensitive suffix: "UbuntuKVM" gives KVM_HOST,
     * "RHELSERVER" gives BAREMETAL_HOST and "ESXi" gives HOST. A null or empty type gives NONE
     * with no warning, and any other suffix gives NONE and logs a warning. osInfo must be
     * non-null.
     */
    ObjectType identifyHost(OSInfo osInfo) {
        String osType = osInfo.getType();
        if(NullOrEmpty.isTrue(osType)) {
            return ObjectType.NONE;
        }

        if (osType.toUpperCase().endsWith("KVM")) {
            return ObjectType.KVM_HOST;
        } else if (osType.toUpperCase().endsWith("SERVER")) {
            return ObjectType.BAREMETAL_HOST;
        } else if(osType.toUpperCase().endsWith("ESXI")) {
            return ObjectType.HOST;
        }

        logger.warn("Not supported Host for {}. Either Baremetal or KVM feature flag is enabled for VC based NSX-T or the os type {} returned by NSX-T is not supported yet.", this.managerId, osType);
        return ObjectType.NONE;
    }

    /**
     * Missing os_type or os_version keys leave those fields unset on a new OSInfo. Errors are
     * logged but not rethrown, and in that case the new OSInfo is not set on the node.
     */
    private void mapHostNodeProperties(NSXTFabricNode fabricNode, JsonObject hostNode) {

        try {

            OSInfo osInfo = new OSInfo();
            final String os_type = "os_type";
            if (hostNode.has(os_type)) {

                osInfo.setType(hostNode.get(os_type).getAsString());
            }

            final String os_version = "os_version";

            if (hostNode.has(os_version)) {
                osInfo.setVersion(hostNode.get(os_version).getAsString());
            }

            fabricNode.setOsInfo(osInfo);
        } catch (Exception e) {
            logger.error("Unable to parse Host Fabric Node from JSON data for {} customerId {}", this.entityId,
                    this.customerId);
        }
    }

    /**
     * The deployment type is set only when the key is present; a parse error is logged and
     * swallowed, leaving the node unchanged.
     */
    private void mapEdgeNodeProperties(NSXTFabricNode fabricNode, JsonObject edgeNode) {

        try {

            final String deployment_type = "deployment_type";

            if (edgeNode.has(deployment_type)) {

                fabricNode.setDeploymentType(edgeNode.get(deployment_type).getAsString());
            }
        } catch (Exception e) {
            logger.error("Unable to parse Edge Fabric Node from JSON data for {} customerId {}", this.entityId,
                    this.customerId);
        }
    }
}
