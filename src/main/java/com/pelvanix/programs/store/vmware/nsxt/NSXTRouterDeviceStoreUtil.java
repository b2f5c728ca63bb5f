/*
 * Builds the BGP model of an NSX-T router device from a vendor BgpConfiguration status message.
 * processBGPConfig is the entry point: it seeds one BgpConfig per service router keyed by vendor
 * id, turns each eBGP IPv4 neighbour into a router-level BgpNeighbour plus per-service-router
 * neighbour copies and BgpConnection objects, and appends open or close stream events to the sdms
 * list. Neighbours that were not ESTABLISHED before and are absent now get a close event, and
 * connections from the previous run that are not rebuilt get delete messages. idToNameMapping is
 * the only field changed between calls; it is cleared and refilled at the start of each
 * processBGPConfig run.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.BgpConfiguration;
import com.pelvanix.dp.nsxt.BgpNeighbor;
import com.pelvanix.dp.nsxt.SRStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.BgpConfig;
import com.pelvanix.model.core.routing.BgpConnection;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTRouterDeviceStoreUtil {

    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

    private int customerId;
    private SessionUtils sessionUtils;
    private final String managerId;
    private final ISession session;
    private static final String _can = BaseCoreEntity.PropertyName._canonical.name();
    final long currentTime;

    /**
     * Maps a service router vendor id to its name; filled by initBgpConfigAndIdNameMapping and
     * read when naming BGP connections.
     */
    final Map<String, String> idToNameMapping = new HashMap<String, String>();

    NSXTRouterDeviceStoreUtil(int customerId, SessionUtils sessionUtils, String managerId, ISession session, long currentTime) {
        this.customerId = customerId;
        this.sessionUtils = sessionUtils;
        this.managerId = managerId;
        this.session = session;
        this.currentTime = currentTime;
    }

    /**
     * Builds and returns the router-level BgpConfig and mutates router, srs, bgpConnections and
     * sdms along the way. The neighbour set in the result is null when the vendor status does not
     * report BOTH_PASS.
     */
    public BgpConfig processBGPConfig(BgpConfiguration bgpConfiguration, Set<BgpNeighbour> prevBgpNeighbors, List<SelfDescribingMessageDO> sdms, Set<NSXTServiceRouter> srs, Set<BgpConnection> bgpConnections, NSXTRouterDevice router, boolean generateEvents) throws Exception {
        // The router's previous connection refs are copied and its set is reset, so refs rebuilt
        // in the loop get removed from this copy and only stale ones are left for deletion.
        Set<Reference> prevBgpConnectionsList = new HashSet<>();
        if(router.getBgpConnections() != null) {
            prevBgpConnectionsList.addAll(router.getBgpConnections());
        }
        router.setBgpConnections(new HashSet<>());
        Reference managerRef = router.getManager();
        BgpConfig bgpConfig = new BgpConfig();
        HashMap<String, BgpConfig> srBgpConfig = new HashMap<>();
        initBgpConfigAndIdNameMapping(srBgpConfig, srs);
        NSXTHelper nsxtHelper = new NSXTHelper();
        String localAS = bgpConfiguration.getLocalASNumber();
        bgpConfig.setLocalAS(localAS);
        // Every service router config gets the same local AS as the router.
        srBgpConfig.forEach((vendorId, config)-> config.setLocalAS(localAS));
        //store NON-Established neighbors in a separate map
        Map<String, String> prevState = new HashMap<>();
        for (BgpNeighbour neighbour : prevBgpNeighbors) {
            if (!"ESTABLISHED".equalsIgnoreCase(neighbour.getBgpStatus())) {
                prevState.put(neighbour.getIpAddress().getIpAddress(),
                        neighbour.getRemoteAS());
            }
        }
        Set<BgpNeighbour> neighbourList = new HashSet<>();
        // Neighbours are only rebuilt when the neighbour API status is BOTH_PASS; otherwise the
        // previous connections are kept as they were.
        if (bgpConfiguration.getBgpNeighborApiStatus() == BgpConfiguration.ApiStatus.BOTH_PASS) {

            for (BgpNeighbor neighbor : bgpConfiguration.getBgpNeighborsListList()) {
                String remoteAS = neighbor.getRemoteAS();
                String ip = neighbor.getIpAddress();
                // A neighbour whose remote AS equals the local AS, ignoring case, is iBGP and
                // skipped; e.g. local "65000" and remote "65000" skips the neighbour, remote
                // "65001" keeps it.
                if (NullOrEmpty.isTrue(remoteAS) || remoteAS.equalsIgnoreCase(localAS)) { //Ignore ibgp neighbours;
                    continue;
                }
                if(NullOrEmpty.isTrue(ip) || IpAddress.isIpV6(ip)){
                    logger.warn("Not storing the neighbor as it doesn't follow the Ipv4 address norms {}", ip);
                    continue;
                }
                // A neighbour seen again in this run is dropped from prevState so the trailing
                // loop sends it no close event.
                if (prevState.containsKey(ip)) {
                    prevState.remove(ip);
                }
                // The neighbour guid comes from both IP and remote AS, so the same IP with a
                // different AS is a different neighbour.
                String bgpNeighborGuid = NSXTGuidCreator.createGuid(ObjectType.BGP_NEIGHBOR, ip, remoteAS);
                Reference bgpRef = sessionUtils.createRefWithName(customerId, bgpNeighborGuid, ObjectType.BGP_NEIGHBOR, ip);
                String neighborStatus = neighbor.getBgpStatus();
                BgpNeighbour neighbour = getNeighbour(neighbor, bgpRef, remoteAS, ip, neighborStatus);
                neighbourList.add(neighbour);
                storeNeighborInSRConfigAndBgpConnections(neighbor, bgpRef, remoteAS, ip, srBgpConfig, bgpConnections, router, prevBgpConnectionsList);
                logSRBGPConfig(srBgpConfig);
                String[] enrichments = {ip};
                // Open and close events for one neighbour share a bookmark key built from the
                // router key, the fixed number 80251 and the neighbour IP.
                String bgpBookmarkKey = nsxtHelper.createBookmarkKeyForStreamEvents(router.getModelKey().getKey(), 80251, enrichments);
                if (generateEvents) {
                    // A neighbour that is not ESTABLISHED raises an OPEN event, and an ESTABLISHED
                    // one raises a CLOSE event for that same bookmark key.
                    if (!neighborStatus.equalsIgnoreCase("ESTABLISHED")) {

                        sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.NSXTBGPNeighbourStateEvent, router.getModelKey(),
                                Arrays.asList(managerRef.getModelKey(), bgpRef.getModelKey()), managerRef.getModelKey(), CustomEventInfo.OperationType.OPEN, currentTime,
                                ip, bgpBookmarkKey));
                        logger.info("open event for the bgp neighbor for which the state has not been connected {},{}", router.getModelKey(), ip);
                    } else {
                        sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.NSXTBGPNeighbourStateEvent, router.getModelKey(), Arrays.asList(managerRef.getModelKey(), bgpRef.getModelKey()), managerRef.getModelKey(), CustomEventInfo.OperationType.CLOSE,
                                currentTime, ip, bgpBookmarkKey));
                        logger.info("The current IP address is not in Active State {},{}", router.getModelKey(), ip);
                    }
                } else {
                    logger.info("Ignoring bgp events as generateEvents is false");
                }
            }
        }else{
            neighbourList = null;
            // Restores the previous connection refs on the router, and clearing the copy means
            // removeBgpConnections issues no deletes for this run.
            router.setBgpConnections(new HashSet<>(prevBgpConnectionsList));
            prevBgpConnectionsList.clear();
        }
        // Sends close events for neighbours that were not ESTABLISHED before and did not appear in
        // this run; when the status is not BOTH_PASS prevState is never drained, so every such
        // previous neighbour gets a close event.
        for (String ipAddr : prevState.keySet()) {
            List<ModelKey> relatedEntities = new ArrayList<>();
            relatedEntities.add(managerRef.getModelKey());
            String remoteAS = prevState.get(ipAddr);
            // Without a remote AS no neighbour guid can be built, so the event relates only to the
            // manager.
            if (remoteAS != null) {
                String bgpNeighborGuid = NSXTGuidCreator.createGuid(ObjectType.BGP_NEIGHBOR, ipAddr, remoteAS);
                Reference bgpRef = sessionUtils.createRef(customerId, bgpNeighborGuid, ObjectType.BGP_NEIGHBOR);
                relatedEntities.add(bgpRef.getModelKey());
            }
            String[] enrichments = {ipAddr};
            String bgpBookmarkKey = nsxtHelper.createBookmarkKeyForStreamEvents(router.getModelKey().getKey(), 80251, enrichments);
            if (generateEvents) {
                sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.NSXTBGPNeighbourStateEvent, router.getModelKey(), relatedEntities, managerRef.getModelKey(), CustomEventInfo.OperationType.CLOSE,
                        currentTime, ipAddr, bgpBookmarkKey));
            } else {
                logger.info("Ignoring bgp close events as generateEvents is false");
            }
        }
        removeBgpConnections(prevBgpConnectionsList, sdms);
        bgpConfig.setBgpNeighbours(neighbourList);
        // Must run after the neighbour loop, since it hands each service router the per-router
        // config filled there.
        addRouterConfigInSR(srBgpConfig, srs);
        return bgpConfig;
    }

    /**
     * Appends one delete message per connection ref left over from the previous run.
     */
    private void removeBgpConnections(Set<Reference> prevBgpConnectionsList, List<SelfDescribingMessageDO> sdms){

        InventoryUtils inventoryUtils = new InventoryUtils(session);
        for(Reference bgpConRef : prevBgpConnectionsList){
            // delete bgpconnections that are not part of the bgp connection list.
            sdms.add(inventoryUtils.generateDeleteSDM(bgpConRef.getModelKey(),NSXTRouterDeviceStoreUtil.class.getName()));
        }
    }

    /**
     * Adds a neighbour copy and a BgpConnection for each service router listed in the neighbour's
     * status, using that router's own BGP status rather than the neighbour-wide one. Service
     * router ids absent from either map are logged and skipped.
     */
    private void storeNeighborInSRConfigAndBgpConnections(BgpNeighbor neighbor, Reference bgpRef, String remoteAS, String ip, HashMap<String, BgpConfig> srBgpConfig, Set<BgpConnection> bgpConnections, NSXTRouterDevice router, Set<Reference> prevBgpConnectionsList) throws Exception {

        for (SRStatus srStatus : neighbor.getSrStatusList()) {
            if (srBgpConfig.containsKey(srStatus.getSrId()) && idToNameMapping.containsKey(srStatus.getSrId())) {
                BgpConfig bgpConfig = srBgpConfig.get(srStatus.getSrId());
                BgpNeighbour neighbour = getNeighbour(neighbor, bgpRef, remoteAS, ip, srStatus.getBgpStatus());
                bgpConfig.addBgpNeighbour(neighbour);
                String srName = idToNameMapping.get(srStatus.getSrId());
                BgpConnection bgpConnection = getBgpConnection(neighbour, srStatus.getSrId(), srStatus.getSourceAddress(), srName);
                if (bgpConnection != null) {
                    bgpConnections.add(bgpConnection);
                    // Removing this ref from prevBgpConnectionsList keeps the connection out of
                    // the delete messages issued later.
                    Reference ref = Reference.createRef(bgpConnection.getModelKey(), bgpConnection.getObjectGuid(), _can);
                    router.addBgpConnection(ref);
                    prevBgpConnectionsList.remove(ref);
                }
            } else {
                logger.error("SR id : {} not present", srStatus.getSrId());
            }
        }
    }

    /**
     * Fetches or creates the connection object by a guid built from the service router guid and
     * neighbour guid, then overwrites its fields from the neighbour. The name is built with the
     * same guid helper from the service router name and neighbour IP. Any exception is logged and
     * rethrown.
     */
    private BgpConnection getBgpConnection(BgpNeighbour neighbour, String srId, @Nullable String sourceAddress, String srName) throws Exception {
        String srGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_ROUTER_DEVICE_SERVICE, srId, managerId);
        Reference srRef = sessionUtils.createRef(customerId, srGuid, ObjectType.NSXT_ROUTER_DEVICE_SERVICE);
        String bgpConnectionGuid = NSXTGuidCreator.getBgpConnectionGuid(srGuid, neighbour.getBgpRef().getObjectGuid());
        Reference bgpConnectionRef = sessionUtils.createRef(customerId, bgpConnectionGuid, ObjectType.BGP_CONNECTION);
        logger.info("Adding BGP Connection for : {}", bgpConnectionGuid);
        try {
                BgpConnection bgpConnection = (BgpConnection)sessionUtils.getOrCreateObject(customerId,bgpConnectionGuid, ObjectType.BGP_CONNECTION, _can);
                bgpConnection.setName(NSXTGuidCreator.getBgpConnectionGuid(srName, neighbour.getIpAddress().getIpAddress()));
                bgpConnection.setSourceDevice(srRef);
                // The source address is set only when present, as a /32 host address.
                if(NullOrEmpty.isFalse(sourceAddress)) {
                    bgpConnection.setSourceAddress(IpAddress.createFromCidr(sourceAddress + "/32"));
                }
                bgpConnection.setRemoteAS(neighbour.getRemoteAS());
                bgpConnection.setBgpNeighbor(neighbour.getBgpRef());
                bgpConnection.setBgpStatus(neighbour.getBgpStatus());
                bgpConnection.setHoldDownTimer(neighbour.getHoldDownTimer());
                bgpConnection.setKeepAliveTimer(neighbour.getKeepAliveTimer());
                bgpConnection.setModelKey(bgpConnectionRef.getModelKey());
                return bgpConnection;
        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Error in processing NSX-T BGP Connection %s", bgpConnectionGuid));
            throw e;
        }
    }

    private BgpNeighbour getNeighbour(BgpNeighbor neighbor, Reference bgpRef, String remoteAS, String ip, String neighborStatus) {
        BgpNeighbour neighbour = new BgpNeighbour();
        neighbour.setBgpRef(bgpRef);
        neighbour.setBgpStatus(neighborStatus);
        neighbour.setIpAddress(IpAddress.createFromCidr(ip + "/32"));
        neighbour.setHoldDownTimer(neighbor.getHoldDownTimer());
        neighbour.setKeepAliveTimer(neighbor.getKeepAliveTimer());
        neighbour.setRemoteAS(remoteAS);
        return neighbour;
    }

    /**
     * Clears the name mapping first so service routers from an earlier call do not linger.
     */
    private void initBgpConfigAndIdNameMapping(HashMap<String, BgpConfig> srBgpConfig, Set<NSXTServiceRouter> srs) {
        idToNameMapping.clear();
        for (NSXTServiceRouter sr : srs) {
            srBgpConfig.put(sr.getVendorId(), new BgpConfig());
            idToNameMapping.put(sr.getVendorId(), sr.getName());
        }
    }

    /**
     * Creates a router config for a service router that has none, then sets its BGP config to the
     * one seeded for its vendor id.
     */
    private void addRouterConfigInSR(HashMap<String, BgpConfig> srBgpConfig, Set<NSXTServiceRouter> srs) {
        for (NSXTServiceRouter sr : srs) {
            RouterConfig routerConfig = sr.getRouterConfig();
            routerConfig = routerConfig == null ? new RouterConfig() : routerConfig;
            routerConfig.setBgpConfig(srBgpConfig.get(sr.getVendorId()));
            sr.setRouterConfig(routerConfig);
        }
    }


    /**
     * Logs the local AS and every neighbour of each service router config; it runs once per stored
     * neighbour, so output grows with neighbours times service routers.
     */
    private void logSRBGPConfig(HashMap<String, BgpConfig> srBgpConfig) {
        for(String sr : srBgpConfig.keySet()){
            BgpConfig bgpConfig = srBgpConfig.get(sr);
            logger.info("AS number for sr {} : {}",sr,bgpConfig.getLocalAS());
            for(BgpNeighbour bgpNeighbour : bgpConfig.getBgpNeighbours()){
                logger.info("BGP Neighbor ip : {} State : {} ModelKey : {} ",bgpNeighbour.getIpAddress().getCidr(),bgpNeighbour.getBgpStatus(),bgpNeighbour.getBgpRef());
            }
        }
    }
}
