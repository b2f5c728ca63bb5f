/*
 * Links router interfaces that have no VLAN of their own to the peer interfaces that route traffic
 * through them. Each local interface is keyed by its first IP address, and `NextHopSearchUtils`
 * returns peer interfaces paired with the route whose next hop points at one of those addresses.
 * For each pair, the code either stores a shared custom layer-2 network for both interfaces or
 * copies the peer's VLAN ID onto the local interface. Every peer is handled in its own try block.
 * The switch device is stored once at the end.
 */
package com.pelvanix.programs.store.genericdevice;

import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CustomLayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanBackingNetwork;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.utils.NextHopSearchUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASARouterInterfaceL2MapperHelper {
    final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * `risList` is the set of local interfaces to map, and `cl3SwitchDevice` is only re-stored
     * after the peers are handled. Any failure outside the per-peer loop is logged and swallowed,
     * so callers never see an exception from this method.
     */
    public void doL2Mapping(ISession session, DataModel dataModel, MetricStore metricStore, ESClient esClient,
                            Iterable<RouterInterface> risList, CiscoL3SwitchDevice cl3SwitchDevice, int customerId) {
        SessionUtils sessionUtils = new SessionUtils(session);
        // Both helpers are built fresh for each call on the given session, so nothing is shared
        // between calls.
        NextHopSearchUtils nextHopSearchUtils = new NextHopSearchUtils(session, new SearchUtils(dataModel,
            StoreProgramLibrary.schema, session.getConfigStore(), metricStore, esClient, true));
        try {
            List<String> riIPs = new ArrayList<>();
            Map<String, RouterInterface> ipTogdRIMap = new HashMap<>();
            // An interface is kept only when it has no VLAN and at least one IP address, because
            // the VLAN step further down is meant to fill in a missing VLAN.
            for (RouterInterface ri : risList) {
                if (ri.getVlan() != null) {
                    logger.info("Skipping local RI {} as it already has a vlan {}", ri.getName(), ri.getVlan()
                        .getStart());
                    continue;
                }
                if (ri.getIpAddresses() == null || ri.getIpAddresses().isEmpty()) {
                    logger.info("Skipping local RI {} as it has no ip address", ri.getName());
                    continue;
                }
                // Only the first address in the collection's iteration order is used, so an
                // interface with several IPs is matched on just one of them.
                IpAddress ipAddress = (IpAddress) ri.getIpAddresses().toArray()[0];
                logger.info("Adding router interface named {} with ip {}", ri.getName(), ipAddress);
                riIPs.add(ipAddress.getIpAddress());
                // If two interfaces share the same first IP, the later one replaces the earlier
                // one in the map and only it can be matched.
                ipTogdRIMap.put(ipAddress.getIpAddress(), ri);
            }
            // The result maps each peer interface to the route that led to it, and the route's
            // next hop is what ties the peer back to a local IP.
            Map<RouterInterface, Route> peerRIRouteMap = nextHopSearchUtils.getPeerRIsForNextHop(customerId, riIPs);
            for (RouterInterface peerRI : peerRIRouteMap.keySet()) {
                try {
                    logger.info("Found peer RI with name {}", peerRI.getName());
                    // The next hop must equal the address string stored above. Any other value
                    // yields null and the peer is skipped.
                    RouterInterface localRI = ipTogdRIMap.get(peerRIRouteMap.get(peerRI).getNextHop());
                    if (localRI == null) {
                        logger.info("Didn't find localRI for {}, it might have been skipped as it already had a vlan",
                            peerRIRouteMap.get(peerRI).getNextHop());
                        continue;
                    }
                    Vlan peerRIVlan = peerRI.getVlan();
                    // When the peer has no VLAN directly, the code loads its layer-2 network and
                    // uses the VLAN of its backing network, if that network is VLAN-backed.
                    if (null == peerRIVlan && null != peerRI.getLayer2Network()) {
                        Layer2Network peerRIl2Network = (Layer2Network) session
                            .get(peerRI.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (null != peerRIl2Network.getBackingNetwork()
                            && peerRIl2Network.getBackingNetwork() instanceof VlanBackingNetwork) {
                            peerRIVlan = ((VlanBackingNetwork) peerRIl2Network.getBackingNetwork()).getVlan();
                        }
                    }
                    logger.info("Checking vlan of remoteRI peerRIVlan {}, peerRIVlan in RI {}", peerRIVlan,
                        peerRI.getVlan());
                    // A peer with no VLAN and a name not starting with "Vlan" gives no VLAN ID to
                    // copy, so the two interfaces are joined by a custom layer-2 network instead.
                    if (peerRIVlan == null && !peerRI.getName().startsWith("Vlan")) {// create Custom L2
                        String customL2Guid = createGuidForCustomL2(localRI, peerRI);
                        logger.info("Creating custom L2 [GUID = {}] for routerInterfaces [{}], [{}]", customL2Guid,
                            localRI.getModelKey(), peerRI.getModelKey());
                        // Get-or-create on a GUID built from both interfaces means a repeated run
                        // reuses the same network for the same pair rather than adding a new one.
                        CustomLayer2Network customLayer2Network = (CustomLayer2Network) sessionUtils.getOrCreateObject(
                            customerId, customL2Guid, ObjectType.CUSTOM_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name());
                        customLayer2Network.setName(customL2Guid);
                        customLayer2Network.addNumberedNetworkInterface(Reference.createCanonicalRef(localRI));
                        customLayer2Network.addNumberedNetworkInterface(Reference.createCanonicalRef(peerRI));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), customLayer2Network,
                            DebugContext.create(this.getClass().getCanonicalName()));
                        Reference l2Ref = Reference.createCanonicalRef(customLayer2Network);
                        logger.info("Saving Router interfaces [{}, {}] after setting layer2Network [{}]", localRI.getModelKey(),
                            peerRI.getModelKey(), l2Ref.getModelKey());
                        // Both interfaces get the same reference and are stored again, so each
                        // side points at the shared network.
                        localRI.setLayer2Network(l2Ref);
                        peerRI.setLayer2Network(l2Ref);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), localRI,
                            DebugContext.create(this.getClass().getCanonicalName()));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), peerRI,
                            DebugContext.create(this.getClass().getCanonicalName()));
                    } else if (localRI.getVlan() != null) {
                        // This branch only runs when the local interface already has a VLAN, and
                        // it leaves that VLAN unchanged.
                        logger.info("remote ri is on vlan {}, local ri is on vlan {}, nothin to do",
                            peerRIVlan != null ? peerRIVlan.getStart() : peerRI.getName(), localRI.getVlan()
                                .getStart());
                        continue;
                    } else { //populate the vlan
                        String peerVlanIdStr = "";
                        // For a peer named "Vlan 20", the substring after the four characters of
                        // "Vlan" is " 20", which trims to "20". Otherwise the start of the
                        // resolved peer VLAN is used.
                        if (peerRI.getName().startsWith("Vlan")) {
                            peerVlanIdStr = peerRI.getName().substring("Vlan".length()).trim();
                        } else {
                            peerVlanIdStr = Integer.toString(peerRIVlan.getStart());
                        }
                        // A name suffix that is not an integer throws `NumberFormatException`
                        // here, and the inner catch logs it and moves on to the next peer.
                        int vlanId = Integer.parseInt(peerVlanIdStr);
                        logger.info("Using VlanId {}", vlanId);
                        // The VLAN is a single-ID range, so start and end both get the peer's ID.
                        // For example, peer "Vlan20" gives the range 20–20.
                        Vlan vlan = new Vlan();
                        vlan.setStart(vlanId);
                        vlan.setEnd(vlanId);
                        localRI.setVlan(vlan);
                        logger.info("setting vlan {} on local ri {} from remote ri {}", peerVlanIdStr, localRI.getName(),
                            peerRI.getName());
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), localRI,
                            DebugContext.create(this.getClass().getCanonicalName()));
                    }
                    logger.info("Finished processing local ri {} for remote IP {}", localRI.getName(), peerRI.getIpAddresses
                        ().toArray()[0]);
                } catch (Exception innerE) {
                    // A failure on one peer only skips that peer, and any changes stored before
                    // the failure remain.
                    logger.error("Exception in inner loop", innerE);
                }
            }
            // The device is stored even when some or all peers failed in the loop above.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), cl3SwitchDevice,
                DebugContext.create(this.getClass().getName()));
        } catch (Exception e) {
            logger.error("Exception while processing a neighbor", e);
            e.printStackTrace();
        }
    }

    /**
     * The larger of the two GUIDs by string order comes first, so the result does not depend on
     * argument order. For example, "b" and "a" give "b-a" either way.
     */
    private String createGuidForCustomL2(RouterInterface ri1, RouterInterface ri2) {
        String guid1 = ri1.getObjectGuid();
        String guid2 = ri2.getObjectGuid();
        if (guid1.compareTo(guid2) >= 0) {
            return guid1 + "-" + guid2;
        } else {
            return guid2 + "-" + guid1;
        }
    }
}
