/*
 * Turns one VeloCloud edge record into model entities. The record is a Base64-encoded protobuf
 * plus keyed associated payloads, and the entities are the edge device, its parent VRF, one VRF
 * per segment, links, WAN overlays, router interfaces, layer 2 networks and SD-WAN admin domains.
 * transform drives the work: it fills in the edge, builds the parent VRF, sends each associated
 * payload to its parser, then wires up the VRF references and builds the admin domains. The
 * parsers share per-edge state held in instance fields, so device settings are parsed in a fixed
 * order: segments, LAN interfaces, layer 2 networks, then routed interfaces. Inventory, event and
 * analytics messages are appended to the caller's sdms list, and postExecute emits a profile
 * domain change and then clears the per-edge state.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.protobuf.ByteString;
import com.velocloud.client.model.EdgeGetEdgeResult;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.velocloud.B2BVPNData;
import com.pelvanix.dp.velocloud.EdgeCloudVPNData;
import com.pelvanix.dp.velocloud.HubConfiguration;
import com.pelvanix.dp.velocloud.HubConfigurations;
import com.pelvanix.dp.velocloud.SegmentData;
import com.pelvanix.dp.velocloud.VPNData;
import com.pelvanix.dp.velocloud.VeloCloudAddressingData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeConfigData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeControlPlane;
import com.pelvanix.dp.velocloud.VeloCloudEdgeDeviceSettings;
import com.pelvanix.dp.velocloud.VeloCloudEdgeGatewaydata;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLanData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLanInterface;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLanNetworks;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLink;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLinkData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeRoutedInterface;
import com.pelvanix.dp.velocloud.VeloCloudEdgeSegments;
import com.pelvanix.dp.velocloud.VeloCloudEdgeWan;
import com.pelvanix.dp.velocloud.VeloCloudEdgeWanData;
import com.pelvanix.dp.velocloud.VeloCloudHub;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IRouterInterface;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.sdwan.SDWANLayer2Network;
import com.pelvanix.model.core.sdwan.SDWANLogicalRouter;
import com.pelvanix.model.core.sdwan.SDWanAdminDomain;
import com.pelvanix.model.core.sdwan.SDWanLinkEnum;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VPNHubConfiguration;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudLink;
import com.pelvanix.model.sdwan.velocloud.VeloCloudWanOverlay;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.analytics.AnalyticsOperation;
import com.pelvanix.programs.common.ISPHelper;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Holds the state of one edge between transform and postExecute in mutable instance fields, so one
 * instance handles one edge at a time. cleanup, called at the end of postExecute, empties the maps
 * and nulls the references before the next edge is transformed.
 */
public class VeloCloudEdgeStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

    private static final String VELOCLOUD_VENDOR = "VeloCloud";
    private static final String ADDRESS_TYPE_STATIC = "STATIC";
    /**
     * Prefix length used for single-host addresses: each link IP and each WAN public IP is stored
     * as a /32.
     */
    private static final int LINK_IP_ADDRESS_PREFIX_LEN = 32;

    /**
     * VLAN ids outside 1..4094 are skipped in parseEdgeLayer2Network, so 0 and 4095 never create a
     * layer 2 network.
     */
    private static final int VLAN_START = 1;
    private static final int VLAN_MAX = 4094;

    /**
     * Compared against the lowercased vendor network mode, so "Public" and "PUBLIC" both match.
     */
    private static final String PUBLIC = "public";
    private static final String PRIVATE = "private";

    /**
     * Maps a LAN router interface guid to the object built in parseEdgeLanInterface, so
     * parseEdgeLayer2Network can attach that interface to its layer 2 network and segment VRF. It
     * is filled only for LAN interfaces, not routed ones.
     */
    private final Map<String, RouterInterface> guidToLanInterfaceMap = new HashMap<>();
    /**
     * Segment VRFs built during this run, keyed by VRF guid. It serves as a memo, so a segment
     * seen in both the control plane and the device settings is created once. transform returns
     * its values as entities.
     */
    private final Map<String, VeloCloudLogicalRouter> guidToLogicalRouterMap = new HashMap<>();
    /**
     * Router interface references for each segment VRF guid. An entry is created empty when the
     * VRF is first built. Routed interfaces are then added to every entry, and a LAN interface
     * only to the entry of its layer 2 network's segment. The sets are pushed onto the VRFs at the
     * end of parseDeviceSettingConfig.
     */
    private final Map<String, Set<Reference>> segmentGuidToRIRefSetMap = new HashMap<>();
    /**
     * Collects a reference to every segment VRF as it is created, and the parent VRF reference is
     * added at the end of transform. The edge's logical router inventory is compared against this
     * set.
     */
    private final Set<Reference> lrRefSet = new HashSet<>();

    private VeloCloudEdge edgeRouterDevice;
    private LogicalRouter edgeParentVrf;
    private Reference edgeParentVrfRef;
    private Reference edgeRouterDeviceRef;
    private Reference enterpriseRef;
    private Reference managerRef;
    private Reference edgeAdminDomainRef;
    private String edgeAdminDomainGuid;
    private Reference profileRef;
    private Reference profileAdminDomainRef;
    private Reference globalNatDomainRef;
    /**
     * Subnets for each segment VRF guid, gathered from the LAN networks. buildAdminDomain walks
     * this map to create one segment admin domain per key, so a segment with no subnets still gets
     * a domain with only the default lookup entry.
     */
    private Map<String, Set<IpAddress>> subnetsBySegmentVrfs = new HashMap<>();

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The vendor object carries the manager and entity ids, the Base64 edge config, and the
        // associated payloads handled in parseAssociatedEntities.
        BaseEntity veloCloudEntity = newObj.getVendorObject();
        String managerId = veloCloudEntity.getManagerId();
        String entityId = veloCloudEntity.getEntityId();
        // Assigned before anything else because every parser stamps managerRef on the entities it
        // builds.
        managerRef = getManagerRef(newObj, customerId);
        logger.info("Transform edgeId: {} for managerId: {} and customerId: {}", veloCloudEntity.getEntityId(), managerId, customerId);
        try {
            // The entity data must be valid Base64 of a VeloCloudEdgeConfigData message. A decode
            // or parse failure reaches the outer catch and is rethrown as a RuntimeException.
            VeloCloudEdgeConfigData edgeConfig =
                    VeloCloudEdgeConfigData.parseFrom(Base64.getDecoder().decode(veloCloudEntity.getEntityData()));
            // Without an enterprise id no enterprise-scoped guid can be built, so the edge is
            // dropped and nothing is returned or changed.
            if (!edgeConfig.hasEnterpriseId()) {
                logger.error("Received empty enterpriseId for edgeId: {} for managerId: {} and customerId: {}",
                        veloCloudEntity.getEntityId(), managerId, customerId);
                return Collections.emptyList();
            }
            String enterpriseId = String.valueOf(edgeConfig.getEnterpriseId());

            // Loads or creates the edge by its guid, so the previous links, WAN, layer 2 networks
            // and interfaces are still on it. The parsers use these as the old side of their
            // inventory diffs.
            edgeRouterDevice = (VeloCloudEdge) sessionUtils.getOrCreateObject(customerId,
                    GuidUtils.getVeloCloudEntityGuid(entityId, managerId, ObjectType.VELOCLOUD_EDGE),
                    ObjectType.VELOCLOUD_EDGE, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            edgeRouterDeviceRef = sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(veloCloudEntity.getEntityId(), managerId, ObjectType.VELOCLOUD_EDGE),
                    ObjectType.VELOCLOUD_EDGE);
            enterpriseRef = sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(enterpriseId, managerId, ObjectType.VELOCLOUD_ENTERPRISE),
                    ObjectType.VELOCLOUD_ENTERPRISE);

            // Must run before parseAssociatedEntities, because the parsers read the edge's
            // enterprise id, logical id and name to derive every child guid.
            setEdgeConfigData(customerId, managerId, edgeConfig, sdms);

            // The parent VRF's vendor id is the edge config id as text, while its guid comes from
            // the entity id.
            String vrfName = CommonUtils.nullSafeEmpty(edgeConfig.getId());
            String edgeVrfGuid = GuidUtils.getVeloCloudEntityGuid(entityId, managerId, ObjectType.LOGICAL_ROUTER);
            // The edge admin domain guid is derived from the parent VRF guid. buildAdminDomain
            // later creates the domain under this same guid, so references set now resolve to it.
            edgeAdminDomainGuid = GuidUtils.getVeloCloudAdminDomainGuid(edgeVrfGuid);
            edgeAdminDomainRef = sessionUtils.createRef(customerId, edgeAdminDomainGuid, ObjectType.VELOCLOUD_ADMIN_DOMAIN);
            globalNatDomainRef = new Reference(l3DomainHelper.getGlobalNatDomain(customerId));

            edgeParentVrf = (LogicalRouter) sessionUtils.getOrCreateObject(customerId, edgeVrfGuid,
                    ObjectType.LOGICAL_ROUTER, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            edgeParentVrf.setVendorId(vrfName);
            edgeParentVrf.setLayer3Domain(edgeAdminDomainRef);
            edgeParentVrf.setNatDomain(globalNatDomainRef);
            edgeParentVrf.setRouterDevice(edgeRouterDeviceRef);
            edgeParentVrf.setName(edgeConfig.getName());
            edgeParentVrf.setManager(managerRef);

            // The parent VRF gets the subtype pair 1108 and 1125, and segment VRFs get 1109 and
            // 1126 in getOrCreateVeloCloudLogicalRouter. A fresh set is built on each run.
            Set<Integer> subTypes = new HashSet<>();
            subTypes.add(1108);
            subTypes.add(1125);
            edgeParentVrf.setSubTypes(subTypes);
            edgeParentVrfRef = sessionUtils.createRef(customerId, edgeVrfGuid, ObjectType.LOGICAL_ROUTER);

            // Besides returning entities, this fills guidToLogicalRouterMap, lrRefSet and
            // subnetsBySegmentVrfs, which the steps below and buildAdminDomain read.
            List<IEntity> retEntityList = new ArrayList<>(parseAssociatedEntities(customerId, managerId,
                    veloCloudEntity, edgeConfig.getName(), sdms));

            // lrRefSet is handed to setChildVrfs while it holds only the segment VRF references.
            // The parent's own reference is added afterwards, so the inventory diff and
            // setLogicalRouters see segment VRFs plus the parent VRF.
            edgeParentVrf.setChildVrfs(lrRefSet);
            lrRefSet.add(edgeParentVrfRef);

            // The diff compares the edge's stored logical routers with this run's set. A change
            // message is added only when the helper returns one.
            SelfDescribingMessageDO lrChangeSDM = inventoryUtils.getInventoryChangeSDM(edgeRouterDevice.getLogicalRouters(),
                    lrRefSet, this.getClass().getName());
            if (lrChangeSDM != null) {
                sdms.add(lrChangeSDM);
            }
            edgeRouterDevice.setLogicalRouters(lrRefSet);

            // Segment VRFs come first, then the parent VRF, then the edge device, followed by the
            // admin domains from buildAdminDomain.
            retEntityList.addAll(guidToLogicalRouterMap.values());
            retEntityList.add(edgeParentVrf);
            retEntityList.add(edgeRouterDevice);

            // Persist edgeObsId.
            entityMap.add(customerId, GuidUtils.getVeloCloudEntityGuid(enterpriseId, managerId, ObjectType.VELOCLOUD_ENTERPRISE),
                    String.valueOf(ByteUtils.extractNumberOfLowerBits(edgeConfig.getId(), 24)),
                    edgeRouterDeviceRef.getModelKey(), ObjectType.VELOCLOUD_EDGE_OBS_ID_ASSOCIATION);

            logger.info("Transformed edgeId: {} for managerId: {} and customerId: {}", veloCloudEntity.getEntityId(), managerId, customerId);
            // A failure building the edge state event is logged and ignored, so the entities built
            // so far are still returned.
            try {
                sdms.add(sdWanEventService.getEdgeStateEventSDM(edgeRouterDeviceRef.getModelKey(), edgeRouterDevice.getName(),
                        edgeRouterDevice.getEnterprise().getModelKey(), edgeRouterDevice.getEdgeState(),
                        session.getSessionInitTime()));
            } catch (Exception e) {
                logger.error("Error in generating edge state event for {}", edgeRouterDeviceRef, e);
            }

            // Runs last because it reads subnetsBySegmentVrfs and guidToLogicalRouterMap, which
            // the associated-entity parsers filled.
            retEntityList.addAll(buildAdminDomain(customerId, sdms));
            return retEntityList;
        } catch (Exception e) {
            logger.error("Error transforming edgeId: {} for managerId: {} and customerId: {}", veloCloudEntity.getEntityId(),
                    managerId, customerId, e);
            // Any failure in the steps above is wrapped and rethrown. The caller gets no partial
            // entity list, but messages already added to sdms stay there.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies scalar fields from the parsed edge config onto the edge, sets the enterprise and
     * profile references, and may emit a location event. Every exception is logged here and not
     * rethrown, so transform goes on with whatever fields were set before the failure.
     */
    private void setEdgeConfigData(int customerId, String managerId, VeloCloudEdgeConfigData edgeConfig,
            List<SelfDescribingMessageDO> sdms) {
        try {
            edgeRouterDevice.setName(edgeConfig.getName());
            edgeRouterDevice.setId(String.valueOf(edgeConfig.getId()));
            edgeRouterDevice.setManager(managerRef);
            edgeRouterDevice.setVendor(VELOCLOUD_VENDOR);
            edgeRouterDevice.setLogicalId(CommonUtils.uuidToString(edgeConfig.getLogicalId()));
            edgeRouterDevice.setVendorId(edgeConfig.getLogicalId());
            edgeRouterDevice.setActivationState(edgeConfig.getActivationState());
            edgeRouterDevice.setSoftwareVersion(edgeConfig.getSoftwareVersion());
            edgeRouterDevice.setBuildNumber(edgeConfig.getBuildNumber());
            edgeRouterDevice.setDeviceFamily(edgeConfig.getDeviceFamily());
            edgeRouterDevice.setEdgeState(edgeConfig.getEdgeState());
            edgeRouterDevice.setModelNumber(edgeConfig.getModelNumber());
            edgeRouterDevice.setEnterpriseId(String.valueOf(edgeConfig.getEnterpriseId()));
            edgeRouterDevice.setEnterprise(enterpriseRef);
            edgeRouterDevice.setPostalCode(edgeConfig.getPostalCode());

            // The location state is read before it is overwritten, so the old and new states can
            // be compared below.
            boolean isLocationSetCur = VeloCloudUtils.isEdgeLocationSet(edgeRouterDevice.getLatitude(), edgeRouterDevice.getLongitude());
            // Latitude and longitude are cleared first, so a coordinate missing from the new
            // config removes the stored one instead of keeping it.
            edgeRouterDevice.setLatitude(null);
            edgeRouterDevice.setLongitude(null);
            if (edgeConfig.hasLatitude()) {
                edgeRouterDevice.setLatitude(edgeConfig.getLatitude());
            }

            if (edgeConfig.hasLongitude()) {
                edgeRouterDevice.setLongitude(edgeConfig.getLongitude());
            }
            try {
                boolean isLocationSetNew = VeloCloudUtils.isEdgeLocationSet(edgeRouterDevice.getLatitude(), edgeRouterDevice.getLongitude());
                // An event is sent unless both the old and new locations are set. For example, old
                // unset and new set sends an event saying it is set, old set and new unset sends
                // one saying it is not set, and both unset sends a not-set event on every run.
                if (!isLocationSetCur || !isLocationSetNew) {
                    sdms.add(sdWanEventService.getEdgeLocationEventSDM(edgeRouterDeviceRef.getModelKey(), edgeRouterDevice.getName(),
                            edgeRouterDevice.getEnterprise().getModelKey(), isLocationSetNew,
                            session.getSessionInitTime()));
                }

            } catch (Exception e) {
                logger.error("Error in generating edge location event for {}", edgeRouterDevice.getId(), e);
            }
            // profileRef and profileAdminDomainRef are filled only here. Without a profile id they
            // stay null: postExecute then emits no profile change, and the edge admin domain gets
            // a null parent.
            if (edgeConfig.hasProfileId()) {
                String profileGuid = GuidUtils.getVeloCloudEntityGuid(
                        VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(), String.valueOf(edgeConfig.getProfileId())),
                        managerId, ObjectType.VELOCLOUD_PROFILE);
                profileRef = sessionUtils.createRef(customerId, profileGuid, ObjectType.VELOCLOUD_PROFILE);
                profileAdminDomainRef = sessionUtils.createRef(customerId, GuidUtils.getVeloCloudAdminDomainGuid(profileGuid),
                        ObjectType.VELOCLOUD_ADMIN_DOMAIN);
                edgeRouterDevice.setProfile(sessionUtils.createRef(customerId, profileGuid, ObjectType.VELOCLOUD_PROFILE));
            } else {
                logger.error("Received null edge profile Id for edgeId: {} for managerId: {} and customerId: {}",
                        edgeRouterDevice.getId(), managerId, customerId);
            }

        } catch (Exception e) {
            logger.error("Error while parsing edge config data for edgeId {}, managerId {}, customerId {}", edgeRouterDevice.getId(),
                    managerId, customerId, e);
        }
    }

    /**
     * Builds one VeloCloudLink per complete link entry in the Base64 LinkConfig payload. The link
     * set on the edge is replaced with this run's set and an inventory diff is emitted. A decode
     * failure propagates to parseAssociatedEntities, which stops handling further payloads.
     */
    private List<IEntity> parseEdgeLinks(int customerId, String managerId, String lanConfigStr, String edgeName,
            List<SelfDescribingMessageDO> sdms) throws Exception {
        logger.info("Parsing edge links for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(), managerId,
                customerId);
        List<IEntity> entityList = new ArrayList<>();
        // Taken before setLinks below, so the diff and the analytics check see the links stored
        // from the previous run.
        Set<Reference> existingLinkRefs = new HashSet<>(edgeRouterDevice.getLinks());
        Set<Reference> newLinkRefs = new HashSet<>();
        VeloCloudEdgeLink vendorLinkConfig = VeloCloudEdgeLink.parseFrom(Base64.getDecoder().decode(lanConfigStr));
        List<VeloCloudEdgeLinkData> vendorLinks = vendorLinkConfig.getLinkDataList();

        ISPHelper ispHelper = ISPHelper.getInstance();
        for (VeloCloudEdgeLinkData vendorLink : vendorLinks) {
            // A link needs an internal id, a display name and an interface: the internal id builds
            // its guid, and the other two build its name and interface reference. Entries missing
            // any of these are skipped and so drop out of the edge's link set.
            if (NullOrEmpty.isTrue(vendorLink.getInternalId()) || NullOrEmpty.isTrue(vendorLink.getDisplayName()) || NullOrEmpty.isTrue(vendorLink.getInterface())) {
                logger.info("Received incomplete link info for edgeId: {}, managerId: {}, customerId: {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
                continue;
            }
            String linkGuid = GuidUtils.getVeloCloudEntityGuid(
                    VeloCloudUtils.getLinkEnterpriseId(edgeRouterDevice.getEnterpriseId(), edgeRouterDevice.getLogicalId(),
                            CommonUtils.uuidToString(vendorLink.getInternalId())), managerId, ObjectType.VELOCLOUD_LINK);
            VeloCloudLink veloCloudLink = (VeloCloudLink) sessionUtils.getOrCreateObject(customerId, linkGuid, ObjectType.VELOCLOUD_LINK,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            veloCloudLink.setManager(managerRef);
            veloCloudLink.setName(VeloCloudUtils.getEdgeLinkName(edgeName, vendorLink.getDisplayName(), vendorLink.getInterface()));
            veloCloudLink.setId(String.valueOf(vendorLink.getId()));
            veloCloudLink.setVendorId(String.valueOf(vendorLink.getId()));
            veloCloudLink.setCreated(vendorLink.getCreated());
            veloCloudLink.setEdge(edgeRouterDeviceRef);
            veloCloudLink.setLogicalId(vendorLink.getLogicalId());
            veloCloudLink.setInternalId(vendorLink.getInternalId());
            // Points to the router interface guid built from the same enterprise id, edge logical
            // id and interface name as in getOrCreateEdgeRouterInterface, so the link lines up
            // with the interface parsed from device settings.
            veloCloudLink.setEdgeInterface(sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEdgeRouterInterfaceId(edgeRouterDevice.getEnterpriseId(),
                            edgeRouterDevice.getLogicalId(), vendorLink.getInterface()), managerId, ObjectType.ROUTER_INTERFACE),
                    ObjectType.ROUTER_INTERFACE));
            veloCloudLink.setMacAddress(vendorLink.getMacAddress());
            veloCloudLink.setIpAddress(IpAddress.create(vendorLink.getIpAddress(), LINK_IP_ADDRESS_PREFIX_LEN));
            veloCloudLink.setNetmask(vendorLink.getNetmask());
            veloCloudLink.setNetworkSide(vendorLink.getNetworkSide());
            veloCloudLink.setNetworkType(vendorLink.getNetworkType());
            veloCloudLink.setDisplayName(vendorLink.getDisplayName());
            String ispName = vendorLink.getIsp();
            veloCloudLink.setIsp(ispName);
            // An empty ISP clears any earlier reference. Otherwise the name is normalised to its
            // primary name, and an ISP message is emitted when that ISP is not yet stored.
            if (NullOrEmpty.isTrue(ispName)) {
                veloCloudLink.setIspRef(null);
            } else {
                String ispPrimaryName = ispHelper.getISPPrimaryName(ispName);
                veloCloudLink.setIspRef(sessionUtils.createRef(customerId, GuidUtils.getISPGuid(ispPrimaryName), ObjectType.INTERNET_SERVICE_PROVIDER));
                if (!isISPStored(customerId, ispPrimaryName)) {
                    sdms.add(ispHelper.getISPSdm(customerId, this.getClass().getSimpleName(), session.getSessionInitTime(), ispName));
                }
            }
            veloCloudLink.setOrg(vendorLink.getOrg());
            veloCloudLink.setLat(vendorLink.getLat());
            veloCloudLink.setLon(vendorLink.getLon());
            veloCloudLink.setState(vendorLink.getState());
            veloCloudLink.setBackupState(vendorLink.getBackupState());
            veloCloudLink.setVpnState(vendorLink.getVpnState());
            veloCloudLink.setLastEvent(vendorLink.getLastEvent());
            veloCloudLink.setLastEventState(vendorLink.getLastEventState());
            veloCloudLink.setServiceState(vendorLink.getServiceState());
            veloCloudLink.setNetworkMode(parseNetworkMode(vendorLink.getNetworkMode()));

            Reference linkRef = sessionUtils.createRef(customerId, linkGuid, ObjectType.VELOCLOUD_LINK);
            newLinkRefs.add(linkRef);
            entityList.add(veloCloudLink);

            // Link state events are sent only while the edge state equals CONNECTED, ignoring
            // case. A disconnected edge's links keep their state without raising events.
            if (edgeRouterDevice.getEdgeState().equalsIgnoreCase(EdgeGetEdgeResult.EdgeStateEnum.CONNECTED.toString())) {
                try {
                    sdms.add(sdWanEventService.getLinkStateEventSDM(linkRef.getModelKey(), veloCloudLink.getName(),
                            enterpriseRef.getModelKey(), veloCloudLink.getState(), edgeRouterDeviceRef.getModelKey(),
                            edgeRouterDevice.getName(), session.getSessionInitTime()));
                } catch (Exception e) {
                    logger.error("Error in generating link state event for {}", linkRef, e);
                }
            }

            // Persist link internal id and ip associations.
            ModelKey linkMk = sessionUtils.getOrCreateModelKey(customerId, linkGuid, ObjectType.VELOCLOUD_LINK);

            // Both the internal id and the link IP are recorded under the same
            // "VELOCLOUD_TUNNEL_ID_ASSOCIATION" key with different association types, so a later
            // lookup by either value resolves to this link's model key.
            if (NullOrEmpty.isFalse(veloCloudLink.getInternalId())) {
                entityMap.add(customerId, "VELOCLOUD_TUNNEL_ID_ASSOCIATION", CommonUtils.uuidToString(veloCloudLink.getInternalId()),
                        linkMk, ObjectType.VELOCLOUD_LINK_INTERNALID_ASSOCIATION_ENTITY);

            }

            if (veloCloudLink.getIpAddress() != null) {
                entityMap.add(customerId, "VELOCLOUD_TUNNEL_ID_ASSOCIATION", veloCloudLink.getIpAddress().getIpAddress(),
                        linkMk, ObjectType.VELOCLOUD_LINK_IP_ASSOCIATION_ENTITY);
            }

            // Generate Analytics SDM only if the link is newly being associated with the Edge.
            if (!existingLinkRefs.contains(linkRef)) {
                SelfDescribingMessageDO analyticsSdm =
                        VeloCloudUtils.generateSdmsForHandlingIntent(session.getSessionInitTime(), this.getClass().getName(), linkMk,
                                enterpriseRef.getModelKey(), edgeRouterDeviceRef.getModelKey().getKey(), AnalyticsOperation.ADDITION);
                sdms.add(analyticsSdm);
            }
        }

        // Links present before but missing now show up as removals in this diff. setLinks then
        // stores only the links seen in this run.
        SelfDescribingMessageDO linkInventoryChangeSDM =
                inventoryUtils.getInventoryChangeSDM(existingLinkRefs, newLinkRefs, this.getClass().getName());
        if (linkInventoryChangeSDM != null) {
            sdms.add(linkInventoryChangeSDM);
        }

        edgeRouterDevice.setLinks(newLinkRefs);
        return entityList;
    }

    /**
     * Reports whether the ISP object can be read from the session. A missing object or any
     * exception counts as not stored, so the caller emits an ISP message in both cases.
     */
    private boolean isISPStored(int customerId, String ispPrimaryName) {
        try {
            Object isp = sessionUtils.get(customerId, GuidUtils.getISPGuid(ispPrimaryName), ObjectType.INTERNET_SERVICE_PROVIDER, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
            return isp != null;
        } catch (Exception e) {
            logger.debug("Failed to fetch ISP: {} for cid: {}", ispPrimaryName, customerId);
            return false;
        }
    }

    /**
     * Maps the vendor network mode to the enum, ignoring case. An empty value gives
     * NETWORKMODE_NOT_SET silently. An unknown value such as "hybrid" also gives
     * NETWORKMODE_NOT_SET, but logs an error.
     */
    private SDWanLinkEnum.NetworkMode parseNetworkMode(String networkMode) {
        if (NullOrEmpty.isTrue(networkMode)) {
            return SDWanLinkEnum.NetworkMode.NETWORKMODE_NOT_SET;
        }

        switch (networkMode.toLowerCase()) {
            case PUBLIC:
                return SDWanLinkEnum.NetworkMode.NETWORKMODE_PUBLIC;
            case PRIVATE:
                return SDWanLinkEnum.NetworkMode.NETWORKMODE_PRIVATE;
            default:
                logger.error("Unsupported Network Mode: {}", networkMode);
                return SDWanLinkEnum.NetworkMode.NETWORKMODE_NOT_SET;
        }
    }

    /**
     * Sends each associated key/value payload to its parser and gathers the entities they return,
     * then emits WAN and layer 2 inventory diffs. Any exception ends the loop, skips both diffs
     * and returns the entities gathered so far, while the resets already applied to the edge
     * remain.
     */
    private List<IEntity> parseAssociatedEntities(int customerId, String managerId, BaseEntity veloCloudEntity,
                                                  String edgeName, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> entityList = new ArrayList<>();
        List<KeyValue> associatedEntities = veloCloudEntity.getAssociatedEntities();
        logger.info("Parsing associated entity for edgeId: {} for managerId: {} and customerId: {}",
                veloCloudEntity.getEntityId(), managerId, customerId);
        try {
            // The old WAN and layer 2 sets are copied before resetEdgeConfig nulls them, because
            // the diffs after the loop need the previous state.
            Set<Reference> existingWanRefs = new HashSet<>(edgeRouterDevice.getWan());
            Set<Reference> existingL2Refs = new HashSet<>(edgeRouterDevice.getLayer2Networks());
            resetEdgeConfig();

            // Payloads are handled in the order given, and a repeated key is parsed again. Segment
            // VRFs can be created by either ControlPlane or DeviceSettings, because both go
            // through getOrCreateVeloCloudLogicalRouter.
            for (KeyValue keyValue : CollectionUtils.emptyIfNull(associatedEntities)) {
                String key = keyValue.getKey();
                switch (key) {
                    case "ControlPlane":
                        entityList.addAll(parseControlPlaneConfig(customerId, managerId, keyValue.getValue()));
                        break;
                    case "DeviceSettings":
                        entityList.addAll(parseDeviceSettingConfig(customerId, managerId, keyValue.getValue(), sdms));
                        break;
                    case "WAN":
                        entityList.addAll(parseWanConfig(customerId, managerId, keyValue.getValue()));
                        break;
                    case "LinkConfig":
                        entityList.addAll(parseEdgeLinks(customerId, managerId, keyValue.getValue(), edgeName, sdms));
                        break;
                    case "HubConfig":
                        parseHubConfig(customerId, managerId, keyValue.getValue());
                        break;

                    default:
                        logger.warn("Unsupported associated entity: {} for edgeId: {}, managerId: {}, customerId: {} ", key,
                                veloCloudEntity.getEntityId(), managerId, customerId);
                        break;
                }
            }

            // Compares the old WAN set with whatever parseWanConfig stored. If no WAN payload
            // came, the edge's WAN is still null from the reset.
            SelfDescribingMessageDO wanInventoryChangeSDM =
                    inventoryUtils.getInventoryChangeSDM(existingWanRefs, edgeRouterDevice.getWan(), this.getClass().getName());
            if (wanInventoryChangeSDM != null) {
                sdms.add(wanInventoryChangeSDM);
            }

            SelfDescribingMessageDO l2InventoryChangeSDM =
                    inventoryUtils.getInventoryChangeSDM(existingL2Refs, edgeRouterDevice.getLayer2Networks(), this.getClass().getName());
            if (l2InventoryChangeSDM != null) {
                sdms.add(l2InventoryChangeSDM);
            }
        } catch (Exception e) {
            logger.error("Error while parsing associated entities for edgeId {}, managerId {}, customerId {} ",
                    edgeRouterDevice.getId(), managerId, customerId, e);
        }
        return entityList;
    }

    /**
     * Clears the hub configurations, the primary, secondary and super gateways, the WAN and the
     * layer 2 networks before the payloads are parsed. A payload missing from this run then leaves
     * these fields null instead of keeping last run's values.
     */
    private void resetEdgeConfig() {
        // Reset data that is specific to the associated entities.
        edgeRouterDevice.setHubConfigurations(null);
        edgeRouterDevice.setPrimaryGateway(null);
        edgeRouterDevice.setSecondaryGateway(null);
        edgeRouterDevice.setSuperGateway(null);
        edgeRouterDevice.setWan(null);
        edgeRouterDevice.setLayer2Networks(null);
    }

    /**
     * Builds a VPNHubConfiguration for each entry of the Base64 HubConfig payload, with profile
     * and segment references built from the enterprise-scoped ids and an optional flag. An empty
     * payload, an empty list or any exception leaves the hub configurations null as reset.
     */
    private void parseHubConfig(int customerId, String managerId, String hubConfigStr) {
        if (NullOrEmpty.isTrue(hubConfigStr)) {
            logger.info("Received empty hub config setting for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            return;
        }
        try {
            HubConfigurations configurations = HubConfigurations.parseFrom(Base64.getDecoder().decode(hubConfigStr));
            if (configurations == null || NullOrEmpty.isTrue(configurations.getConfigurationList()))
                return;

            logger.info("Parsing hub config for edgeId {}, managerId {}, customerId {} ", edgeRouterDevice.getId(), managerId,
                    customerId);
            List<HubConfiguration> hubConfigurationList = configurations.getConfigurationList();
            Set<VPNHubConfiguration> vpnHubConfigurations = new HashSet<>();
            for (HubConfiguration configuration : hubConfigurationList) {
                VPNHubConfiguration vpnHubConfiguration = new VPNHubConfiguration();
                if (configuration.hasProfileId()) {
                    vpnHubConfiguration.setProfile(sessionUtils.createRef(customerId,
                            GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(),
                                    String.valueOf(configuration.getProfileId())), managerId, ObjectType.VELOCLOUD_PROFILE),
                            ObjectType.VELOCLOUD_PROFILE));
                }

                if (configuration.hasSegmentId()) {
                    vpnHubConfiguration.setSegment(sessionUtils.createRef(customerId,
                            GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(),
                                    String.valueOf(configuration.getSegmentId())), managerId, ObjectType.VELOCLOUD_SEGMENT),
                            ObjectType.VELOCLOUD_SEGMENT));

                }

                if (configuration.hasFlag()) {
                    vpnHubConfiguration.setFlag(configuration.getFlag());
                }

                vpnHubConfigurations.add(vpnHubConfiguration);
            }

            edgeRouterDevice.setHubConfigurations(vpnHubConfigurations);
        } catch (Exception e) {
            logger.error("Error while parsing Hub config for edgeId {}, managerId {}, customerId {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
        }
    }

    /**
     * Builds one VeloCloudWanOverlay per WAN entry and replaces the edge's WAN set with this run's
     * references. An empty payload or an empty list returns nothing and leaves the WAN null, while
     * a decode or parse failure is rethrown and stops parseAssociatedEntities.
     */
    private List<IEntity> parseWanConfig(int customerId, String managerId, String wanConfigStr) {
        if (NullOrEmpty.isTrue(wanConfigStr)) {
            logger.info("Received empty wan config setting for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            return Collections.emptyList();
        }

        try {
            VeloCloudEdgeWan vendorWanConfig = VeloCloudEdgeWan.parseFrom(Base64.getDecoder().decode(wanConfigStr));
            List<VeloCloudEdgeWanData> vendorWanDataList = vendorWanConfig.getWanDataList();
            if (NullOrEmpty.isTrue(vendorWanDataList)) {
                logger.info("Received empty wan data list for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                        managerId, customerId);
                return Collections.emptyList();
            }
            List<IEntity> entityList = new ArrayList<>();
            Set<Reference> newWanRefs = new HashSet<>();
            for (VeloCloudEdgeWanData vendorWanData : vendorWanDataList) {
                // The WAN guid comes from the enterprise id, the edge logical id and the WAN
                // internal id, so the same WAN overlay object is reused on every run.
                String wanGuid = GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEdgeWanId(edgeRouterDevice.getEnterpriseId(),
                        edgeRouterDevice.getLogicalId(), CommonUtils.uuidToString(vendorWanData.getInternalId())), managerId, ObjectType.VELOCLOUD_WAN);
                VeloCloudWanOverlay edgeWan = (VeloCloudWanOverlay) sessionUtils.getOrCreateObject(customerId, wanGuid,
                        ObjectType.VELOCLOUD_WAN, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
                edgeWan.setName(vendorWanData.getName());
                edgeWan.setLogicalId(vendorWanData.getLogicalId());
                edgeWan.setInternalId(vendorWanData.getInternalId());
                edgeWan.setDiscovery(vendorWanData.getDiscovery());
                edgeWan.setIsp(vendorWanData.getIsp());
                edgeWan.setMode(vendorWanData.getMode());
                edgeWan.setType(vendorWanData.getType());
                // The public IP is set only when present, as a /32. When it is absent, the value
                // stored on the reused object is kept.
                if (NullOrEmpty.isFalse(vendorWanData.getPublicIpAddress())) {
                    edgeWan.setPublicIpAddress(IpAddress.create(vendorWanData.getPublicIpAddress(), LINK_IP_ADDRESS_PREFIX_LEN));
                } else {
                    logger.info(
                            "Received null ip address for wlan: {} for edgeId: {}, " + "managerId: {}, customerId: {}",
                            vendorWanData.getInternalId(), edgeRouterDevice.getId(), managerId, customerId);
                }

                edgeWan.setMtu(vendorWanData.getMTU());
                edgeWan.setManager(managerRef);
                edgeWan.setVendorId(vendorWanData.getInternalId());
                edgeWan.setEdge(edgeRouterDeviceRef);

                // Uses the same interface id scheme as getOrCreateEdgeRouterInterface, so the
                // overlay points to the router interface built from the device settings.
                Reference interfaceRef = sessionUtils.createRef(customerId,
                        GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEdgeRouterInterfaceId(edgeRouterDevice.getEnterpriseId(),
                                edgeRouterDevice.getLogicalId(), vendorWanData.getEdgeInterface()), managerId,
                                ObjectType.ROUTER_INTERFACE), ObjectType.ROUTER_INTERFACE);
                edgeWan.setEdgeInterface(interfaceRef);
                newWanRefs.add(sessionUtils.createRef(customerId, wanGuid, ObjectType.VELOCLOUD_WAN));
                entityList.add(edgeWan);
            }
            edgeRouterDevice.setWan(newWanRefs);
            return entityList;
        } catch (Exception e) {
            logger.error("Error while parsing wan config for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies the gateway data and the cloud VPN data from the Base64 ControlPlane payload by
     * changing the edge and the segment VRFs in place. It always returns an empty list, since
     * those VRFs are returned by transform through guidToLogicalRouterMap. A parse failure is
     * rethrown.
     */
    private List<IEntity> parseControlPlaneConfig(int customerId, String managerId, String controlPlaneStr) {
        logger.info("Parsing control plane config for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                managerId, customerId);
        if (NullOrEmpty.isTrue(controlPlaneStr)) {
            logger.info("Received empty control plane setting for edgeId: {}, managerId: {}, customerId: {} ",
                    edgeRouterDevice.getId(), managerId, customerId);
            return Collections.emptyList();
        }
        try {
            VeloCloudEdgeControlPlane edgeControlPlaneConfig =
                    VeloCloudEdgeControlPlane.parseFrom(Base64.getDecoder().decode(controlPlaneStr));
            parseGatewayData(customerId, managerId, edgeControlPlaneConfig.getGatewayData());
            parseCloudVPNConfig(customerId, managerId, edgeControlPlaneConfig.getCloudVPNDataList());
            return Collections.emptyList();
        } catch (Exception e) {
            logger.error("Error while parsing control plane config for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the VPN flags on the segment VRF of each cloud VPN entry. Each VRF is fetched or
     * created through getOrCreateVeloCloudLogicalRouter, so it joins lrRefSet even when it only
     * appears here. Exceptions are logged without a stack trace and end the loop.
     */
    private void parseCloudVPNConfig(int customerId, String managerId, List<EdgeCloudVPNData> cloudVPNDataList) {
        if (NullOrEmpty.isTrue(cloudVPNDataList)) {
            logger.warn("Received empty cloudVPN config data for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            return;
        }
        try {
            for (EdgeCloudVPNData cloudVPNData : cloudVPNDataList) {
                SegmentData segmentInfo = cloudVPNData.getSegmentData();
                if (segmentInfo != null) {
                    VeloCloudLogicalRouter segmentVrf =
                            getOrCreateVeloCloudLogicalRouter(customerId, managerId, segmentInfo.getId());
                    
                    boolean isCloudVPN = cloudVPNData.getIsCloudVPN();
                    // Sets the cloud VPN state first. When it is false the remaining VPN fields
                    // are skipped for this segment, so hub and branch-to-branch settings are not
                    // updated.
                    segmentVrf.setAndResetCloudVPN(isCloudVPN);
                    
                    if (!isCloudVPN) {
                        logger.info("CloudVPN is disable for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                                managerId, customerId);
                        continue;
                    }

                    VPNData vpnData = cloudVPNData.getVpnData();
                    if (vpnData == null) {
                        logger.info("Received empty vpnData for edgeId: {}, managerId: {}, customerId: {} ",
                                edgeRouterDevice.getId(), managerId, customerId);
                        continue;
                    }

                    // An empty hub list turns off branch-to-hub VPN and leaves hub edges as they
                    // were. Otherwise it turns it on and replaces the hub edges with references
                    // built from the list.
                    List<VeloCloudHub> hubList = vpnData.getHubDataList();
                    if (NullOrEmpty.isTrue(hubList)) {
                        logger.info("Edge to hub VPN is disabled for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                                managerId, customerId);
                        segmentVrf.setBranch2HubVPN(false);
                    } else {
                        logger.info("Edge to hub VPN is enabled for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                                managerId, customerId);
                        segmentVrf.setBranch2HubVPN(true);
                        segmentVrf.setHubEdges(getHubReferences(customerId, managerId, hubList));
                    }
                    
                    boolean isB2BVPN = vpnData.getIsB2BVPN();
                    segmentVrf.setB2BVPN(isB2BVPN);

                    if (!isB2BVPN) {
                        logger.info("B2B VPN is disable for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                                managerId, customerId);
                    } else {
                        B2BVPNData b2BVPNData = vpnData.getB2BVPNData();
                        if (b2BVPNData == null) {
                            logger.info("Received empty B2B VPN date for edgeId: {}, managerId: {}, customerId: {} ",
                                    edgeRouterDevice.getId(), managerId, customerId);
                        } else {
                            segmentVrf.setIsolateProfile(b2BVPNData.getIsIsolate());
                            segmentVrf.setDynamicB2BVPN(b2BVPNData.getIsDirect());
                            // viaGateway true selects Gateway and false selects Hub. Via-hub edge
                            // references are set only for Hub, from the B2B hub info list.
                            SDWANLogicalRouter.B2BViaType b2BViaType = b2BVPNData.getViaGateway() ? SDWANLogicalRouter.B2BViaType.Gateway : SDWANLogicalRouter.B2BViaType.Hub;
                            segmentVrf.setB2bVPNViaType(b2BViaType);

                            if (b2BViaType == SDWANLogicalRouter.B2BViaType.Hub) {
                                logger.info("Branch to branch VPN is enabled via hub for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(), managerId, customerId);
                                segmentVrf.setViaHubEdges(getHubReferences(customerId, managerId, b2BVPNData.getHubInfoList()));
                            } else {
                                logger.info("Branch to branch VPN is enabled via gateway for edgeId: {}, managerId: {}, customerId: {} ",
                                        edgeRouterDevice.getId(), managerId, customerId);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Error while parsing cloudVPN config for edgeId {}, managerId {}, customerId {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
        }
    }

    /**
     * Builds references for the given hubs and skips any hub with an empty logical id. A cluster
     * is keyed by its name under the cluster type, and an edge by its logical id under the edge
     * type. For example, a cluster named "C1" yields a cluster reference built from the
     * enterprise-scoped id of "C1".
     */
    private Set<Reference> getHubReferences(int customerId, String managerId, List<VeloCloudHub> hubList) {
        if (NullOrEmpty.isTrue(hubList)) {
            return Collections.emptySet();
        }
        Set<Reference> hubRefSet = new HashSet<>();

        for (VeloCloudHub hub : hubList) {
            if (NullOrEmpty.isTrue(hub.getLogicalId())) {
                logger.info("Received empty hub logicalId for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                        managerId, customerId);
                continue;
            }

            ObjectType ot;
            String entityId;
            if (hub.getIsCluster()) {
                ot = ObjectType.VELOCLOUD_CLUSTER;
                entityId = hub.getName();
            } else {
                ot = ObjectType.VELOCLOUD_EDGE;
                entityId = CommonUtils.uuidToString(hub.getLogicalId());
            }

            hubRefSet.add(sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(
                            VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(), entityId),
                            managerId, ot), ot));
        }

        return hubRefSet;
    }

    /**
     * Sets the gateway selection mode and up to four gateway references on the edge. A reference
     * is set only when its logical id is non-empty and the gateway is already known to the
     * session, so an unknown gateway leaves that field as the reset left it.
     */
    private void parseGatewayData(int customerId, String managerId, VeloCloudEdgeGatewaydata gatewaydata) {
        if (gatewaydata == null) {
            logger.warn("Received empty gateway data for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            return;
        }
        logger.info("Parsing gateway data for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(), managerId,
                customerId);
        try {
            edgeRouterDevice.setGatewaySelectionMode(gatewaydata.getSelectionMode());

            if (NullOrEmpty.isFalse(gatewaydata.getPrimaryGatewaylogicalId())) {
                Reference primaryGatewayRef =
                        getStoredGatewayRefernce(customerId, managerId, gatewaydata.getPrimaryGatewaylogicalId());
                if (primaryGatewayRef != null) {
                    edgeRouterDevice.setPrimaryGateway(primaryGatewayRef);
                } else {
                    logger.info("Skipping setting primary gateway for edgeId: {}, managerId: {}, customerId: {} ",
                            edgeRouterDevice.getId(), managerId, customerId);
                }
            } else {
                logger.warn("Received null/empty primary gateway for edgeId: {}, managerId: {}, customerId: {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
            }

            if (NullOrEmpty.isFalse(gatewaydata.getSecondaryGatewaylogicalId())) {
                Reference secondaryGatewayRef =
                        getStoredGatewayRefernce(customerId, managerId, gatewaydata.getSecondaryGatewaylogicalId());
                if (secondaryGatewayRef != null) {
                    edgeRouterDevice.setSecondaryGateway(secondaryGatewayRef);
                } else {
                    logger.info("Skipping setting secondary gateway for edgeId: {}, managerId: {}, customerId: {} ",
                            edgeRouterDevice.getId(), managerId, customerId);
                }
            } else {
                logger.warn("Received null/empty secondary gateway for edgeId: {}, managerId: {}, customerId: {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
            }

            if (NullOrEmpty.isFalse(gatewaydata.getSuperGatewaylogicalId())) {
                Reference superGatewayRef =
                        getStoredGatewayRefernce(customerId, managerId, gatewaydata.getSuperGatewaylogicalId());
                if (superGatewayRef != null) {
                    edgeRouterDevice.setSuperGateway(superGatewayRef);
                } else {
                    logger.info("Skipping setting super gateway for edgeId: {}, managerId: {}, customerId: {} ",
                            edgeRouterDevice.getId(), managerId, customerId);
                }
            } else {
                logger.warn("Received null/empty super gateway for edgeId: {}, managerId: {}, customerId: {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
            }

            if (NullOrEmpty.isFalse(gatewaydata.getSuperAltGatewaylogicalId())) {
                Reference superAltGatewayRef =
                        getStoredGatewayRefernce(customerId, managerId, gatewaydata.getSuperAltGatewaylogicalId());
                if (superAltGatewayRef != null) {
                    edgeRouterDevice.setSuperAltGateway(superAltGatewayRef);
                } else {
                    logger.info("Skipping setting super Alt gateway for edgeId: {}, managerId: {}, customerId: {} ",
                            edgeRouterDevice.getId(), managerId, customerId);
                }
            } else {
                logger.warn("Received null/empty super Alt gateway for edgeId: {}, managerId: {}, customerId: {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
            }
        } catch (Exception e) {
            logger.error("Failed to process edge gateway for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
        }
    }

    /**
     * Builds the gateway guid from the logical id and the manager only, without the enterprise. It
     * returns a reference only when the session already has a model key for that guid. A missing
     * key or any exception gives null.
     */
    @Nullable
    private Reference getStoredGatewayRefernce(int customerId, String managerId, String gwLogicalId) {
        try {
            String gwGuid =
                    GuidUtils.getVeloCloudEntityGuid(CommonUtils.uuidToString(gwLogicalId), managerId, ObjectType.VELOCLOUD_GATEWAY);
            ModelKey gwMk = sessionUtils.getModelKey(customerId, gwGuid, ObjectType.VELOCLOUD_GATEWAY);
            if (gwMk == null) {
                return null;
            }

            return sessionUtils.createRef(customerId, gwGuid, ObjectType.VELOCLOUD_GATEWAY);
        } catch (Exception e) {
            logger.error("Failed to process edge gateway: {} for edgeId: {}, managerId: {}, customerId: {} ", gwLogicalId,
                    edgeRouterDevice.getId(), managerId, customerId);
            return null;
        }

    }

    /**
     * Handles the DeviceSettings payload. It first creates the segment VRFs, then the LAN
     * interfaces and layer 2 networks, then the routed interfaces. It then replaces the router
     * interface sets on the edge, the parent VRF and each segment VRF, and emits an interface
     * inventory diff. Any failure is rethrown, which stops parseAssociatedEntities.
     */
    private List<IEntity> parseDeviceSettingConfig(int customerId, String managerId, String deviceSettingStr,
            List<SelfDescribingMessageDO> sdms) {
        logger.info("Parsing device setting config for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                managerId, customerId);
        if (NullOrEmpty.isTrue(deviceSettingStr)) {
            logger.info("Received empty device setting for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            return Collections.emptyList();
        }
        try {
            List<IEntity> entityList = new ArrayList<>();

            VeloCloudEdgeDeviceSettings edgedeviceSettingConfig =
                    VeloCloudEdgeDeviceSettings.parseFrom(Base64.getDecoder().decode(deviceSettingStr));
            List<VeloCloudEdgeSegments> edgeSegmentList = edgedeviceSettingConfig.getEdgeSegmentsList();
            // Unlike other empty inputs, an empty segment list is treated as an error. The throw
            // is caught just below and rethrown wrapped, so device settings are not applied.
            if (NullOrEmpty.isTrue(edgeSegmentList)) {
                logger.info("Received empty segment list for for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                        managerId, customerId);
                throw new RuntimeException("Received empty segment list for edge :" + edgeRouterDevice.getId());
            }
            // create segment vrf's.
            parseEdgeSegments(customerId, managerId, edgeSegmentList);

            // Gathers the references of both LAN and routed interfaces. The same set is then given
            // to the edge and to the parent VRF.
            Set<Reference> routerInterfaceRefSet = new HashSet<>();

            if (edgedeviceSettingConfig.hasLanData()) {
                VeloCloudEdgeLanData edgeLanData = edgedeviceSettingConfig.getLanData();
                // LAN interfaces are parsed before layer 2 networks because parseEdgeLayer2Network
                // finds interfaces through guidToLanInterfaceMap, which this call fills.
                entityList.addAll(parseEdgeLanInterface(customerId, managerId, edgeLanData, routerInterfaceRefSet));

                entityList.addAll(parseEdgeLayer2Network(customerId, managerId, edgeLanData, sdms));
            } else {
                logger.info("Lan data is null for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                        managerId, customerId);
            }

            List<VeloCloudEdgeRoutedInterface> edgeRoutedInterfaceList = edgedeviceSettingConfig.getRouterInterfacesList();

            if (NullOrEmpty.isFalse(edgeRoutedInterfaceList)) {
                entityList.addAll(parseEdgeWanInterface(customerId, managerId, edgeRoutedInterfaceList, routerInterfaceRefSet));
            } else {
                logger.info("Received null/empty edge routed interfaces for edgeId {}, managerId {}, customerId {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
            }

            // The old side of the diff is the edge's stored router interfaces, read before
            // setRouterInterfaces replaces them.
            SelfDescribingMessageDO riInventoryChangeSDM =
                    inventoryUtils.getInventoryChangeSDM(edgeRouterDevice.getRouterInterfaces(), routerInterfaceRefSet,
                            this.getClass().getName());
            if (riInventoryChangeSDM != null) {
                sdms.add(riInventoryChangeSDM);
            }

            edgeRouterDevice.setRouterInterfaces(routerInterfaceRefSet);
            edgeParentVrf.setRouterInterfaces(routerInterfaceRefSet);

            // Each segment VRF receives the interfaces gathered for it: all routed interfaces,
            // plus the LAN interfaces of its layer 2 networks.
            for (String segmentGuid : segmentGuidToRIRefSetMap.keySet()) {
                guidToLogicalRouterMap.get(segmentGuid).setRouterInterfaces(segmentGuidToRIRefSetMap.get(segmentGuid));
            }
            return entityList;
        } catch (Exception e) {
            logger.error("Error while parsing device settings for edgeId {}, managerId {}, customerId {} ", edgeRouterDevice.getId(),
                    managerId, customerId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes sure a segment VRF exists for every listed segment, so later steps can attach
     * interfaces and subnets to it.
     */
    private void parseEdgeSegments(int customerId, String managerId, List<VeloCloudEdgeSegments> edgeSegmentList) throws Exception {
        if (NullOrEmpty.isTrue(edgeSegmentList)) {
            logger.info("Received null/empty edge segment list for edgeId {}, managerId {}, customerId {} ", edgeRouterDevice.getId(),
                    managerId, customerId);
            return;
        }
        for (VeloCloudEdgeSegments edgeSegment : edgeSegmentList) {
            SegmentData segmentInfo = edgeSegment.getSegment();
            if (segmentInfo != null) {
                getOrCreateVeloCloudLogicalRouter(customerId, managerId, segmentInfo.getId());
            }
        }
    }

    /**
     * Returns this run's segment VRF for the segment id, creating and registering it on first use.
     * The guid comes from the enterprise id, the edge logical id and the segment id. Later calls
     * with the same id return the cached object unchanged, so its setup and map entries happen
     * once per run.
     */
    private VeloCloudLogicalRouter getOrCreateVeloCloudLogicalRouter(int customerId, String managerId, int segmentId) throws Exception {
        String vrfGuid = GuidUtils.getVeloCloudEntityGuid(
                VeloCloudUtils.getVeloCloudSegmentVrfEnterpriseId(edgeRouterDevice.getEnterpriseId(),
                        edgeRouterDevice.getLogicalId(), String.valueOf(segmentId)), managerId, ObjectType.VELOCLOUD_LOGICAL_ROUTER);
        if (guidToLogicalRouterMap.containsKey(vrfGuid)) {
            return guidToLogicalRouterMap.get(vrfGuid);
        }
        VeloCloudLogicalRouter segmentVrf = (VeloCloudLogicalRouter) sessionUtils.getOrCreateObject(customerId, vrfGuid,
                ObjectType.VELOCLOUD_LOGICAL_ROUTER, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

        String segmentGuid =
                GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(),
                        String.valueOf(segmentId)), managerId, ObjectType.VELOCLOUD_SEGMENT);
        segmentVrf.setSegment(sessionUtils.createRef(customerId, segmentGuid, ObjectType.VELOCLOUD_SEGMENT));
        segmentVrf.setSegmentId(segmentId);
        segmentVrf.setVendorId(String.valueOf(segmentId));
        segmentVrf.setRouterDevice(edgeRouterDeviceRef);
        // The name is the edge name and the segment id joined by a dash; for example edge
        // "branch-1" and segment 2 give "branch-1-2".
        segmentVrf.setName(getSegmentVrfName(edgeRouterDevice.getName(), segmentId));
        segmentVrf.setManager(managerRef);
        // Uses the admin domain guid derived from this VRF's guid, the same guid buildAdminDomain
        // uses for the segment admin domain.
        segmentVrf.setLayer3Domain(
                sessionUtils.createRef(customerId, GuidUtils.getVeloCloudAdminDomainGuid(vrfGuid), ObjectType.VELOCLOUD_ADMIN_DOMAIN));
        segmentVrf.setNatDomain(globalNatDomainRef);

        Set<Integer> subTypes = new HashSet<>();
        subTypes.add(1109);
        subTypes.add(1126);
        segmentVrf.setSubTypes(subTypes);
        segmentVrf.setParentVrf(edgeParentVrfRef);
        // Cloud VPN is reset to false on creation, so a segment with no cloud VPN entry in this
        // run ends with it off. parseCloudVPNConfig turns it back on for listed segments.
        segmentVrf.setAndResetCloudVPN(false);
        // Registers empty interface and subnet sets for this VRF. Layer 2 parsing adds to these
        // only when the entry exists and logs otherwise.
        segmentGuidToRIRefSetMap.put(vrfGuid, new HashSet<>());
        subnetsBySegmentVrfs.put(vrfGuid, new HashSet<>());
        lrRefSet.add(sessionUtils.createRef(customerId, vrfGuid, ObjectType.VELOCLOUD_LOGICAL_ROUTER));
        guidToLogicalRouterMap.put(vrfGuid, segmentVrf);
        return segmentVrf;
    }

    /**
     * Builds a WAN router interface for each routed interface. Each one is attached to the parent
     * VRF and the default layer 3 domain, and its reference is added both to the caller's set and
     * to every segment VRF's set. Segments must therefore be registered before this runs.
     */
    private List<IEntity> parseEdgeWanInterface(int customerId, String managerId, List<VeloCloudEdgeRoutedInterface> edgeWanInterfaceList,
            Set<Reference> routerInterfaceRefSetOut) throws Exception {
        logger.info("Parsing edge router interface for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                managerId, customerId);
        if (NullOrEmpty.isTrue(edgeWanInterfaceList)) {
            logger.info("Received null/empty edge routed interfaces for edgeId {}, managerId {}, customerId {} ",
                    edgeRouterDevice.getId(), managerId, customerId);
            return Collections.emptyList();
        }

        List<IEntity> entityList = new ArrayList<>();
        for (VeloCloudEdgeRoutedInterface edgeWanInterface : edgeWanInterfaceList) {
            if (null == edgeWanInterface) {
                logger.info("Received null edgeWanInterface for edgeId: {}, managerId: {}, customerId: {} ",
                        edgeRouterDevice.getId(), managerId, customerId);
                continue;
            }
            RouterInterface routerInterface =
                    getOrCreateEdgeRouterInterface(customerId, managerId, edgeWanInterface.getName(), edgeWanInterface.getDisabled(),
                            IRouterInterface.RouterInterfaceType.WAN_INTERFACE);
            routerInterface.setRouter(edgeParentVrfRef);
            // Routed interfaces use the customer's default layer 3 domain, while LAN interfaces
            // use the edge admin domain.
            routerInterface.setLayer3Domain(new Reference(l3DomainHelper.getDefaultDomain(customerId)));
            routerInterface.setNatDomain(globalNatDomainRef);
            // set associated ip addresses.
            if (edgeWanInterface.getAddress() != null && edgeWanInterface.getAddress().getAddressType().equals(ADDRESS_TYPE_STATIC)) {
                VeloCloudAddressingData ipAddress = edgeWanInterface.getAddress();
                if (IpAddressUtils.isValidAddress(ipAddress.getCidrIp(), ipAddress.getNetmask())) {
                    RouterInterfaceHelper.addIpAddress(edgeWanInterface.getAddress().getCidrIp(), edgeWanInterface.getAddress().getCidrPrefix(),
                            routerInterface);
                } else {
                    logger.info("Received invalid ipAddress for interface : {} edgeId: {}, managerId: {}, customerId: {} ",
                            edgeWanInterface.getName(), edgeRouterDevice.getId(), managerId, customerId);
                }
            }

            Reference routerInterfaceRef = sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEdgeRouterInterfaceId(edgeRouterDevice.getEnterpriseId(),
                            edgeRouterDevice.getLogicalId(), edgeWanInterface.getName()), managerId, ObjectType.ROUTER_INTERFACE),
                    ObjectType.ROUTER_INTERFACE);
            routerInterfaceRefSetOut.add(routerInterfaceRef);
            for (String segmentGuid : segmentGuidToRIRefSetMap.keySet()) {
                segmentGuidToRIRefSetMap.get(segmentGuid).add(routerInterfaceRef);
            }
            entityList.add(routerInterface);
        }
        return entityList;
    }

    /**
     * Builds a LAN router interface for each LAN entry and records it in guidToLanInterfaceMap.
     * Its router stays null, as getOrCreateEdgeRouterInterface sets it, until
     * parseEdgeLayer2Network assigns the segment VRF of the network it belongs to.
     */
    private List<IEntity> parseEdgeLanInterface(int customerId, String managerId, VeloCloudEdgeLanData edgeLanData,
            Set<Reference> routerInterfaceRefSetOut) throws Exception {
        logger.info("Parsing edge lan interface for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(), managerId,
                customerId);
        if (edgeLanData == null || NullOrEmpty.isTrue(edgeLanData.getLanInterfaceList())) {
            logger.info("Received null/empty edge lan interfaces for edgeId: {}, managerId: {}, customerId: {} ",
                    edgeRouterDevice.getId(), managerId, customerId);
            return Collections.emptyList();
        }
        List<VeloCloudEdgeLanInterface> edgeLanInterfaceList = edgeLanData.getLanInterfaceList();
        List<IEntity> entityList = new ArrayList<>();

        for (VeloCloudEdgeLanInterface edgeLanInterface : edgeLanInterfaceList) {
            if (null == edgeLanInterface) {
                logger.info("Received null edgeLanInterface for edgeId: {}, managerId: {}, customerId: {} ", edgeRouterDevice.getId(),
                        managerId, customerId);
                continue;
            }
            RouterInterface routerInterface = getOrCreateEdgeRouterInterface(customerId, managerId, edgeLanInterface.getName(),
                    edgeLanInterface.getDisabled(), IRouterInterface.RouterInterfaceType.LAN_INTERFACE);
            routerInterface.setRouterPortType(edgeLanInterface.getPortMode());
            routerInterface.setLayer3Domain(edgeAdminDomainRef);
            routerInterface.setNatDomain(globalNatDomainRef);

            String interfaceGuid = GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEdgeRouterInterfaceId(
                    edgeRouterDevice.getEnterpriseId(), edgeRouterDevice.getLogicalId(), edgeLanInterface.getName()), managerId,
                    ObjectType.ROUTER_INTERFACE);
            routerInterfaceRefSetOut.add(sessionUtils.createRef(customerId, interfaceGuid, ObjectType.ROUTER_INTERFACE));
            guidToLanInterfaceMap.put(interfaceGuid, routerInterface);

            entityList.add(routerInterface);
        }

        return entityList;
    }

    /**
     * Loads or creates the interface by its enterprise, edge and name guid, and resets its shared
     * fields. The layer 2 network and router are cleared on every run, so only associations
     * re-established in this run remain. A disabled interface gets DOWN operational and
     * administrative status and is marked not connected; any other gets UP and connected.
     */
    private RouterInterface getOrCreateEdgeRouterInterface(int customerId, String managerId, String interfaceName, boolean isDisabled,
            IRouterInterface.RouterInterfaceType interfaceType) throws Exception {
        RouterInterface routerInterface = (RouterInterface) sessionUtils.getOrCreateObject(customerId,
                GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEdgeRouterInterfaceId(edgeRouterDevice.getEnterpriseId(),
                        edgeRouterDevice.getLogicalId(), interfaceName), managerId, ObjectType.ROUTER_INTERFACE),
                ObjectType.ROUTER_INTERFACE, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
        routerInterface.setName(interfaceName);
        routerInterface.setInterfaceName(interfaceName);
        routerInterface.setManager(managerRef);
        routerInterface.setRouterDevice(edgeRouterDeviceRef);
        routerInterface.setLayer2Network(null);
        routerInterface.setRouter(null);
        if (isDisabled) {
            routerInterface.setOperationalStatus(OperationalStatus.DOWN);
            routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
            routerInterface.setConnected(false);
        } else {
            routerInterface.setOperationalStatus(OperationalStatus.UP);
            routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
            routerInterface.setConnected(true);
        }

        routerInterface.setRouterInterfaceType(interfaceType);

        return routerInterface;
    }

    /**
     * Builds one layer 2 network per LAN network with a valid VLAN. Each network is linked to its
     * segment, its subnet and its member LAN interfaces, and each member interface is pointed at
     * the network and the segment VRF. The edge's layer 2 set is then replaced, unless there are
     * no networks, in which case it stays null from the reset.
     */
    private List<IEntity> parseEdgeLayer2Network(int customerId, String managerId, VeloCloudEdgeLanData edgeLanData,
            List<SelfDescribingMessageDO> sdms) throws Exception {
        if (edgeLanData == null || NullOrEmpty.isTrue(edgeLanData.getLanNetworksList())) {
            logger.info("Received null/empty edge lan network for edgeId: {}, managerId: {}, customerId: {} ",
                    edgeRouterDevice.getId(), managerId, customerId);
            return Collections.emptyList();
        }
        List<VeloCloudEdgeLanNetworks> edgeLanNetworksList = edgeLanData.getLanNetworksList();
        List<IEntity> entityList = new ArrayList<>();
        Set<Reference> newL2Refs = new HashSet<>();

        for (VeloCloudEdgeLanNetworks lanNetwork : edgeLanNetworksList) {
            if (lanNetwork.getVlanId() < VLAN_START || lanNetwork.getVlanId() > VLAN_MAX) {
                logger.warn("Received invalid valnId: {} for lanNetwork of edgeId: {}, managerId: {}, customerId: {}",
                        lanNetwork.getVlanId(), edgeRouterDevice.getId(), managerId, customerId);
                continue;

            }
            // The VLAN range starts and ends at the same id. Layer2Utils keys the network by this
            // VLAN and the edge's enterprise-scoped logical id, so a VLAN is unique per edge.
            Vlan vlan = Vlan.create(lanNetwork.getVlanId(), lanNetwork.getVlanId());
            SDWANLayer2Network layer2Network =
                    Layer2Utils.getOrCreateSDWANLayer2Network(customerId, managerId,
                            VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(), edgeRouterDevice.getLogicalId()),
                            vlan, lanNetwork.getName(), session);

            layer2Network.setManager(managerRef);
            layer2Network.setLayer3Domain(edgeAdminDomainRef);
            layer2Network.setNatDomain(globalNatDomainRef);

            // Associate with segment VRF.
            String vrfName = getSegmentVrfName(edgeRouterDevice.getName(), lanNetwork.getSegmentId());
            // Derived the same way as in getOrCreateVeloCloudLogicalRouter, so a segment
            // registered from device settings resolves to the same VRF guid.
            String vrfGuid = GuidUtils.getVeloCloudEntityGuid(
                    VeloCloudUtils.getVeloCloudSegmentVrfEnterpriseId(edgeRouterDevice.getEnterpriseId(),
                            edgeRouterDevice.getLogicalId(), String.valueOf(lanNetwork.getSegmentId())), managerId,
                    ObjectType.VELOCLOUD_LOGICAL_ROUTER);
            Reference vrfRef = sessionUtils.createRef(customerId, vrfGuid, ObjectType.VELOCLOUD_LOGICAL_ROUTER);

            layer2Network.setSegment(sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(),
                            String.valueOf(lanNetwork.getSegmentId())), managerId, ObjectType.VELOCLOUD_SEGMENT),
                    ObjectType.VELOCLOUD_SEGMENT));

            // set associated ip addresses.
            if (IpAddressUtils.isValidAddress(lanNetwork.getCidrIp(), lanNetwork.getNetmask())) {
                IpAddress ipAdd = IpAddress.create(lanNetwork.getCidrIp(), lanNetwork.getCidrPrefix(), IPAddressType.SUBNET);
                layer2Network.setNetworkAddresses(Collections.singleton(ipAdd));

                if (subnetsBySegmentVrfs.containsKey(vrfGuid)) {
                    subnetsBySegmentVrfs.get(vrfGuid).add(ipAdd);
                } else {
                    logger.info(
                            "segmentVrf: {} entry is missing in subnetsBySegmentVrfs for edgeId {}, " + "managerId {}, customerId {} ",
                            vrfName, edgeRouterDevice.getId(), managerId, customerId);
                }
            } else {
                logger.info(
                        "Received null CidrIp for valnId: {} for lanNetwork of edgeId: {}, " + "managerId: {}, customerId: {}",
                        lanNetwork.getVlanId(), edgeRouterDevice.getId(), managerId, customerId);
            }

            Reference layer2NetworkRef = sessionUtils.createRef(customerId, Layer2Utils.getSDWANLayer2NetworkGuid(managerId,
                    VeloCloudUtils.getEnterpriseEntityId(edgeRouterDevice.getEnterpriseId(), edgeRouterDevice.getLogicalId()), vlan),
                    ObjectType.VELOCLOUD_L2_NETWORK);

            // Associate L2 network with edge.
            layer2Network.setRouterDevice(edgeRouterDeviceRef);
            // Add Network interface refs and associate with lan interface and segment
            // vrf.
            List<String> interfaceList = lanNetwork.getInterfacesList();
            // A network with no member interfaces is still kept and added to the edge's layer 2
            // set. It simply has no numbered interfaces updated.
            if (NullOrEmpty.isTrue(interfaceList)) {
                logger.info(
                        "Received empty interface list for valnId: {} of lanNetwork of " + "edgeId: {}, managerId: {}, customerId: {}",
                        lanNetwork.getVlanId(), edgeRouterDevice.getId(), managerId, customerId);
                entityList.add(layer2Network);
                newL2Refs.add(layer2NetworkRef);
                continue;
            }
            Set<Reference> lanInterfaceRefs = new HashSet<>();
            for (String lanInterface : interfaceList) {
                String lanInterfaceGuid = GuidUtils.getVeloCloudEntityGuid(
                        VeloCloudUtils.getEdgeRouterInterfaceId(edgeRouterDevice.getEnterpriseId(),
                                edgeRouterDevice.getLogicalId(), lanInterface), managerId, ObjectType.ROUTER_INTERFACE);
                // Only LAN interfaces built in this run can join. Names not in
                // guidToLanInterfaceMap, such as routed interfaces, are skipped.
                if (!guidToLanInterfaceMap.containsKey(lanInterfaceGuid)) {
                    logger.warn(
                            "lanInterface: {} entry is missing in guidToRouterInterfaceMap for " + "edgeId {}, managerId {}, customerId " + "{} ",
                            lanInterface, edgeRouterDevice.getId(), managerId, customerId);
                    continue;
                }

                RouterInterface ri = guidToLanInterfaceMap.get(lanInterfaceGuid);
                ri.setLayer2Network(layer2NetworkRef);
                // This is how a LAN interface gets its router: the VRF of the segment its layer 2
                // network belongs to. If a name appears under two networks, the later one wins.
                ri.setRouter(vrfRef);

                Reference lanInterfaceRef =
                        sessionUtils.createRef(customerId, lanInterfaceGuid, ObjectType.ROUTER_INTERFACE);
                if (segmentGuidToRIRefSetMap.containsKey(vrfGuid)) {
                    segmentGuidToRIRefSetMap.get(vrfGuid).add(lanInterfaceRef);
                } else {
                    logger.info(
                            "segmentVrf: {} entry is missing in segmentGuidToRIRefSetMap for " + "edgeId {}, managerId {}, customerId " + "{} ",
                            vrfName, edgeRouterDevice.getId(), managerId, customerId);
                }
                lanInterfaceRefs.add(lanInterfaceRef);
            }
            layer2Network.setNumberedNetworkInterfaces(lanInterfaceRefs);
            entityList.add(layer2Network);
            newL2Refs.add(layer2NetworkRef);
        }
        edgeRouterDevice.setLayer2Networks(newL2Refs);
        return entityList;
    }

    /**
     * Builds the display name of a segment VRF as edge name, dash, segment id. The same form is
     * used both when the VRF is created and in log messages.
     */
    private String getSegmentVrfName(String routerDeviceName, int segmentId) {
        return String.format("%s-%d", routerDeviceName, segmentId);

    }

    /**
     * Scans the change messages for the first SD-WAN domain change event. When a profile is known,
     * it emits one edge admin domain change keyed by the profile's model key, with the profile key
     * as payload. It then adds the base class's messages and clears the per-edge state.
     */
    @Override
    public final List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : sdms) {
            if (!"com.pelvanix.model.change".equals(sdm.getType())) {
                continue;
            }
            ChangeEvent changeEvent = EventUtils.getChangeEvent(sdm);
            if (profileRef != null && EventUtils.isSDWanDomainChangeEvent(changeEvent)) {
                retSdms.add(
                        SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).clearPayloads().clearPayloadMessages().setType(
                                "com.pelvanix.model.change.SDWanEdgeAdminDomainChange").setHashKey(profileRef.getModelKey().getKey())
                                .addPayloads(
                                        ByteString.copyFrom(ReferenceDO.newBuilder().setModelKey(profileRef.getModelKey().getKey())
                                                .build().toByteArray())).build());
                // The break means at most one profile change is emitted, however many domain
                // change events are present.
                break;
            }
        }
        retSdms.addAll(super.postExecute(sdms));
        // Runs after profileRef has been read and after super.postExecute, so that everything the
        // base class does still sees the current edge state.
        cleanup();
        return retSdms;
    }

    /**
     * Builds one SD-WAN admin domain per segment VRF, parented to the edge admin domain, then the
     * edge admin domain parented to the profile admin domain. Each carries an IPv4 flow lookup
     * table. The whole step is skipped when the customer's admin domains are marked as consumed,
     * and exceptions are logged with what was built so far returned.
     */
    private List<IEntity> buildAdminDomain(int cid, List<SelfDescribingMessageDO> sdms) {
        logger.info("Build admin domain for edge: name={}, modelKey={}", edgeParentVrf.getName(), edgeParentVrf);
        List<IEntity> entities = new ArrayList<>();
        if (!shouldBuildDomain(cid)) {
            logger.warn("Skip admin domain creation for sdwan edge {} as all Admin Domains are consumed for customer {}",
                    edgeRouterDeviceRef.getModelKey(), cid);
            return entities;
        }

        List<String> domainAssociationMks = new ArrayList<>();
        try {
            //Segment Admin Domain.
            Set<LookupEntry> edgeDomainEntries = new HashSet<>();
            Set<Reference> childDomains = new HashSet<>();
            for (Map.Entry<String, Set<IpAddress>> subnetsByVrfGuid : subnetsBySegmentVrfs.entrySet()) {
                String vrfGuid = subnetsByVrfGuid.getKey();
                Reference vrfRef = sessionUtils.createRef(cid, vrfGuid, ObjectType.VELOCLOUD_LOGICAL_ROUTER);
                VeloCloudLogicalRouter vrf = guidToLogicalRouterMap.get(vrfGuid);
                String segmentAdminDomainGuid = GuidUtils.getVeloCloudAdminDomainGuid(vrfGuid);

                //create sdwan admin domain from segment vrf.
                SDWanAdminDomain segmentAdminDomain = createBaseAdminDomain(cid, segmentAdminDomainGuid,
                        vrfRef, vrf.getName(), edgeAdminDomainRef);


                // A domain without a unique identity has its model key queued, so one association
                // message at the end can ask for ids to be assigned.
                if (segmentAdminDomain.getUniqueIdentity() == null) {
                    domainAssociationMks.add(sessionUtils.getOrCreateModelKey(cid, segmentAdminDomainGuid,
                            ObjectType.VELOCLOUD_ADMIN_DOMAIN).getKey());
                }
                //Build flow lookup table.
                segmentAdminDomain.setSegmentId(Integer.parseInt(vrf.getVendorId()));
                segmentAdminDomain.setObjectSubTypesEnum(new ObjectType[]{ObjectType.VELOCLOUD_ADMIN_DOMAIN_SEGMENT});
                segmentAdminDomain.setParentDomain(edgeAdminDomainRef);
                Reference sdwanDomainRef =
                        sessionUtils.createRef(cid, segmentAdminDomain.getObjectGuid(), ObjectType.VELOCLOUD_ADMIN_DOMAIN);

                // The entries map each IPv4 subnet of the segment to its domain. They are copied
                // into the edge table before the segment's default entry is added below, so the
                // edge table does not get that default entry.
                Set<LookupEntry> segmentLookupEntries = getLookupTable(subnetsBySegmentVrfs.get(vrfGuid), sdwanDomainRef);

                childDomains.add(sdwanDomainRef);
                edgeDomainEntries.addAll(segmentLookupEntries);

                // add default lookup table entry for edge.
                segmentLookupEntries.add(NsxAdminDomainUtils.getDefaultLookupEntry(edgeAdminDomainRef));

                EipBasedFlowLookupTable lookupTable = new EipBasedFlowLookupTable();
                lookupTable.setLookupEntries(segmentLookupEntries);

                segmentAdminDomain.setFlowLookupTable(lookupTable);
                entities.add(segmentAdminDomain);
            }

            //Edge Admin Domain.
            SDWanAdminDomain edgeAdminDomain = createBaseAdminDomain(cid, edgeAdminDomainGuid,
                    edgeParentVrfRef, edgeParentVrf.getName(), profileAdminDomainRef);
            if (edgeAdminDomain.getUniqueIdentity() == null) {
                domainAssociationMks.add(sessionUtils.getOrCreateModelKey(cid, edgeAdminDomainGuid,
                        ObjectType.VELOCLOUD_ADMIN_DOMAIN).getKey());
            }
            edgeAdminDomain.setParentDomain(profileAdminDomainRef);
            edgeAdminDomain.setObjectSubTypesEnum(new ObjectType[]{ObjectType.VELOCLOUD_ADMIN_DOMAIN_EDGE});

            //Add default lookup table entry for profile.
            edgeDomainEntries.add(NsxAdminDomainUtils.getDefaultLookupEntry(profileAdminDomainRef));
            EipBasedFlowLookupTable lookupTable = new EipBasedFlowLookupTable();
            lookupTable.setLookupEntries(edgeDomainEntries);
            edgeAdminDomain.setFlowLookupTable(lookupTable);

            edgeAdminDomain.setChildDomains(childDomains);
            entities.add(edgeAdminDomain);

            // Sent once, with the JSON list of every queued model key and a fixed hash key, only
            // when at least one domain lacked a unique identity.
            if (NullOrEmpty.isFalse(domainAssociationMks)) {
                sdms.add(SelfDescribingMessageDO.newBuilder().setSourceId(this.getClass().getName()).setCustomerId(cid)
                        .setHashKey("L3GraphTrigger")
                        .setType("com.pelvanix.model.change.SDWanAdminDomainIdAssociation")
                        .setTimestamp(Clock.instance().getCurrentTimeMillis()).addPayloads(ByteString.copyFrom(
                                CommonUtils.serializeToJson(domainAssociationMks).getBytes())).build());
            }
        } catch (Exception e) {
            logger.error("Exception in creating admin domain for edge vrf name={}, modelKey={}", edgeParentVrfRef,
                    edgeParentVrf.getName(), e);
        }
        return entities;
    }

    /**
     * Builds domains unless the stored status equals DomainUniqueIdService's consumed value. An
     * empty status means build. A lookup failure logs and returns false, so no domains are built
     * for that customer in this run.
     */
    private boolean shouldBuildDomain(int cid) {
        try {
            String allDomainConsumedStatus = configStore.getKeyValStore().get(cid, "ALL_ADMIN_DOMAIN_CONSUMED_STATUS").get();
            if (NullOrEmpty.isTrue(allDomainConsumedStatus)
                    || !DomainUniqueIdService.ALL_ADMIN_DOMAIN_CONSUMED_STATUS_SET_VAL.equals(allDomainConsumedStatus)) {
                return true;
            }
        } catch (Exception e) {
            logger.error("Error in checking all admin domain consumed flag for customer {}", cid, e);
        }
        return false;
    }

    /**
     * Loads or creates the admin domain by guid and resets its common fields, including an empty
     * lookup table that callers then replace. The edge id text is parsed as an integer; a
     * non-numeric id throws, which buildAdminDomain catches, and an id of -1 is not copied onto
     * the domain.
     */
    private SDWanAdminDomain createBaseAdminDomain(int cid, String adminDomainGuid,
                                                   Reference vrfRef, String vrfName, Reference parentDomain) throws Exception {
        SDWanAdminDomain adminDomain = (SDWanAdminDomain) sessionUtils.getOrCreateObject(cid, adminDomainGuid,
                ObjectType.VELOCLOUD_ADMIN_DOMAIN, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
        adminDomain.setObjectGuid(adminDomainGuid);

        adminDomain.setParentDomain(parentDomain);
        adminDomain.setType(FlowContext.Type.VELOCLOUD_EDGE);
        adminDomain.setFlowLookupTable(new EipBasedFlowLookupTable());
        adminDomain.setSdwanEdge(edgeRouterDeviceRef);
        adminDomain.setVrf(vrfRef);
        int edgeId = Integer.parseInt(edgeRouterDevice.getId());
        if (edgeId != -1) {
            adminDomain.setEdgeId(edgeId);
        }
        adminDomain.setName(vrfName);

        return adminDomain;
    }

    private Set<LookupEntry> getLookupTable(Set<IpAddress> ipAddresses, Reference sdwanAdminDomain) {
        if (NullOrEmpty.isTrue(ipAddresses)) {
            return new HashSet<>();
        }
        Set<LookupEntry> lookupEntries = new HashSet<>();
        for (IpAddress ip : ipAddresses) {
            if (ip == null || NullOrEmpty.isTrue(ip.getIpAddress()) || !IpAddressUtils.isIPv4Address(ip.getIpAddress())) {
                continue;
            }
            lookupEntries.add(NsxAdminDomainUtils.getLookupEntry(ip, sdwanAdminDomain));
        }
        return lookupEntries;
    }

    /**
     * Empties the shared maps and nulls the per-edge references so the next edge processed by this
     * instance starts fresh. It is only called from postExecute, after every reader of this state
     * has run.
     */
    private void cleanup() {
        guidToLanInterfaceMap.clear();
        guidToLogicalRouterMap.clear();
        segmentGuidToRIRefSetMap.clear();
        lrRefSet.clear();
        edgeRouterDevice = null;
        edgeParentVrf = null;
        edgeParentVrfRef = null;
        edgeRouterDeviceRef = null;
        enterpriseRef = null;
        managerRef = null;
        edgeAdminDomainGuid = null;
        edgeAdminDomainRef = null;
        profileRef = null;
        profileAdminDomainRef = null;
        subnetsBySegmentVrfs.clear();
    }
}
