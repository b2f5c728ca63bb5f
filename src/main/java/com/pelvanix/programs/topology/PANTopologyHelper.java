/*
 * Finds PAN firewalls and the firewall rules that apply to traffic between two IPs.
 * addPANFirewallMks sorts firewall keys into two caller-supplied sets, based on the clusters that
 * each firewall's device group references. getPANVRFs walks a forwarding path and picks out PAN
 * logical routers. For each one it builds a PanVRF through createPANVRF, which looks up the
 * ingress and egress zone names and resolves the device group and firewall through the model
 * graph. getApplicableFWRules turns one resolved PanVRF and the two IPs into a policy query. That
 * query is run by the injected function, and the session, graph and function are set once in the
 * constructor and shared by all methods.
 */
package com.pelvanix.programs.topology;

import com.google.common.collect.Iterables;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.pan.core.PANDeviceGroup;
import com.pelvanix.model.pan.core.PANLogicalDevice;
import com.pelvanix.model.pan.core.PANSecurityZone;
import com.pelvanix.model.pan.core.PANVirtualSystem;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PANTopologyHelper {
    public static final Logger logger = LoggerFactory.getLogger(PANTopologyHelper.class);
    /**
     * The placeholders are filled in order: source IP, destination IP, firewall model key, then
     * the source and destination zone lists, each already quoted and comma separated. Only rules
     * with disabled = false can match.
     */
    private static final String IP_TO_IP_FIREWALL_RULES_QUERY_PAN_FORMAT = "pan policy where " + "source ip = '%s' and destination ip = '%s' and firewall.modelKey = '%s' and source zone in (%s) and destination zone in (%s) and disabled = false";

    // Batch size for fetching PAN device groups from database
    private static final int PAN_DEVICE_GROUP_BATCH_SIZE = 10;

    private IReadSession session;
    private ModelGraph modelGraph;
    /**
     * Runs a query string and returns the keys it matches; getApplicableFWRules is its only caller
     * here.
     */
    private Function<String, Set<ModelKey>> runQueryFunction;

    public PANTopologyHelper(IReadSession session, ModelGraph modelGraph, Function<String, Set<ModelKey>> runQueryFunction) {
        this.session = session;
        this.modelGraph = modelGraph;
        this.runQueryFunction = runQueryFunction;
    }

    /**
     * Adds a firewall's key to the left set when its device group references cluster1Mk, and to
     * the right set when it references cluster2Mk, so a group on both clusters feeds both sets.
     * The sets are changed in place and must accept additions. Any failure is logged and
     * swallowed, which leaves whatever was added before it.
     */
    public void addPANFirewallMks(Pair<Set<ModelKey>, Set<ModelKey>> pairofEndPointFwSets, ModelKey cluster1Mk, ModelKey cluster2Mk) {
        // Device groups are listed only under the customer id of cluster1Mk; the customer of
        // cluster2Mk is not consulted.
        try {
            // Collect firewalls by fetching PAN device groups in batches
            Iterable<ModelKey> deviceGroupMks = session.getAllModelKeys(
                    cluster1Mk.getCustomerId(), ObjectType.PAN_DEVICE_GROUP,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            // Batch the model keys to process them in smaller chunks
            Iterable<List<ModelKey>> deviceGroupMksBatches = Iterables.partition(deviceGroupMks, PAN_DEVICE_GROUP_BATCH_SIZE);

            // Example: 25 device group keys give batches of 10, 10 and 5, so this logs 25 and 3.
            logger.info("Split total {} deviceGroupMks in {} batches", Iterables.size(deviceGroupMks), Iterables.size(deviceGroupMksBatches));

            for (List<ModelKey> deviceGroupMksBatch : deviceGroupMksBatches) {
                // Full entities are loaded one batch at a time, so at most ten groups are fetched
                // per call.
                Iterable<PANDeviceGroup> deviceGroups = new SessionUtils(session)
                        .<PANDeviceGroup>getEntities(deviceGroupMksBatch, BaseCoreEntity.PropertyName._canonical.name()).get();
                for (PANDeviceGroup panDeviceGroup : deviceGroups) {
                    logger.info("processing device group with clusters:{}, firewall:{}",
                            panDeviceGroup.getClusters(), panDeviceGroup.getPanFirewall());
                    // Groups that lack cluster references or a firewall are skipped.
                    if (panDeviceGroup != null && panDeviceGroup.getClusters() != null && panDeviceGroup.getPanFirewall() != null) {
                        Set<Reference> clusterRefs = panDeviceGroup.getClusters();
                        // Each cluster reference is compared with both endpoint clusters
                        // independently.
                        for (Reference clusterRef : clusterRefs) {
                            if (clusterRef.getModelKey().equals(cluster1Mk)) {
                                pairofEndPointFwSets.getLeft().add(panDeviceGroup.getPanFirewall().getModelKey());
                            }
                            if (clusterRef.getModelKey().equals(cluster2Mk)) {
                                pairofEndPointFwSets.getRight().add(panDeviceGroup.getPanFirewall().getModelKey());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error while getting pan fw mks", e);
        }
    }

    /**
     * Get applicable firewall rules related to endpoints for a given vrf, their respective security zones and firewall attached to the vrf.
     */
    public Set<ModelKey> getApplicableFWRules(final String ip1, final String ip2, PanVRF vrf) {
        // Each zone list always contains 'any', and a known zone is appended: an ingress zone
        // named trust gives 'any','trust', while a null zone gives just 'any'. vrf.firewall is
        // dereferenced, so it must be set; vrfContainsFirewall reports whether it is.
        String queryFwd = String.format(IP_TO_IP_FIREWALL_RULES_QUERY_PAN_FORMAT, ip1, ip2, vrf.firewall.getModelKey(), vrf.ingressZone == null ? "'any'" : "'any'," + "'" + vrf.ingressZone + "'", vrf.egressZone == null ? "'any'" : "'any'," + "'" + vrf.egressZone + "'");
        return runQueryFunction.apply(queryFwd);
    }

    /**
     * Returns a map from each PAN logical router key on the path to its PanVRF, in no defined
     * order. A failure part way through, such as a component that is not a PathNode, is logged,
     * and the routers found up to that point are returned.
     */
    public Map<ModelKey, PanVRF> getPANVRFs(Path fwdPath) {
        Map<ModelKey, PanVRF> panRouters = new HashMap<>();
        try {

            List<PathComponent> pathNodes = fwdPath.getPathNodes();

            // Starts one past the beginning and stops one short of the end so that i - 1 and i + 1
            // always exist for the ingress and egress neighbours.
            for (int i = 1; i < pathNodes.size() - 1; i++) {
                PathNode pathNode = (PathNode) pathNodes.get(i);
                // Nodes that carry the dumyDDR property are skipped before any lookup.
                if (pathNode.getPropertyBag().getProperty("dumyDDR") != null) {
                    continue;
                }
                ModelKey pathMK = ModelKey.create(pathNode.getNode().getId());
                // The key's object type is checked first, so only logical routers are fetched from
                // the session.
                if (pathMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) {
                    IEntity vrf = session.get(pathMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (isPANLogicalRouter(vrf)) {
                        // The neighbours on either side of the router become its ingress and
                        // egress interfaces. For a path RI-a, VRF, RI-b, the VRF at index 1 gets
                        // RI-a as ingress and RI-b as egress.
                        PathNode incomingRI = (PathNode) pathNodes.get(i - 1);
                        ModelKey ingressRIMK = ModelKey.create(incomingRI.getNode().getId());

                        PathNode egressRI = (PathNode) pathNodes.get(i + 1);
                        ModelKey egressRIMK = ModelKey.create(egressRI.getNode().getId());
                        PanVRF panVRF = createPANVRF(pathMK, ingressRIMK, egressRIMK);
                        // A router that appears twice on the path keeps the PanVRF from its last
                        // occurrence.
                        panRouters.put(pathMK, panVRF);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error while getting PAN routers in path", ex);
        }
        return panRouters;
    }

    /**
     * Fills in the zones first, then looks for the device group. The first search starts from the
     * ingress interface and goes through its zone's virtual system; if that yields nothing, a
     * second search starts from the router and goes through the virtual systems of its logical
     * device. Only the first device group found is used. If neither search finds one,
     * associatedDeviceGroup and firewall stay null, and failures in zone lookup propagate to the
     * caller.
     */
    public PanVRF createPANVRF(ModelKey vrfMK, ModelKey ingressRIMK, ModelKey egressRIMK) throws Exception {
        PanVRF panVRF = new PanVRF(vrfMK, ingressRIMK, egressRIMK);

        panVRF.ingressZone = getZoneNameAssociatedWithRI(ingressRIMK);
        panVRF.egressZone = getZoneNameAssociatedWithRI(egressRIMK);

        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(ingressRIMK.getKey())
                .rel("zone.virtualSystem.deviceGroup") // RI -> zone -> virtualSystem -> deviceGroup
                .build();

        if (!processor.hasNext()) {
            logger.warn("DeviceGroup not found for PAN VRF {} through ingress RI traversal. Trying router-device traversal...", vrfMK);
            processor = new PathProcessorBuilder(modelGraph)
                    .start(panVRF.mk.getKey())
                    .rel("routerDevice.logicalDevice") // router -> routerDevice -> logicalDevice
                    .filterClass(PANLogicalDevice.class)
                    .rel("virtualSystems") // logicalDevice -> virtualSystems
                    .filterFunction((vertex) -> {
                        // Keeps only the virtual systems whose VRF list contains a reference built
                        // from this router's key; vertices without a raw element are dropped.
                        Vertex input = (Vertex) vertex;
                        if (input.getRawElement() != null){
                            PANVirtualSystem vsys = (PANVirtualSystem) input.getRawElement();
                            return vsys.getVrfs().contains(new Reference(panVRF.mk));
                        }
                        return false;
                    })
                    .rel("deviceGroup") // virtualSystem -> deviceGroup
                    .build();
        }

        if (processor.hasNext()) {
            // The element is cast to PANDeviceGroup, so the last hop of either search must yield
            // device groups.
            PANDeviceGroup deviceGroup = (PANDeviceGroup) ((ModelVertex) processor.next()).getRawElement();
            panVRF.associatedDeviceGroup = deviceGroup.getName();
            panVRF.firewall = deviceGroup.getPanFirewall();

            logger.info("DeviceGroup {} found for PAN VRF {}", deviceGroup.getModelKey(), vrfMK);
        } else {
            logger.warn("DeviceGroup not found for PAN VRF {} through both traversals", vrfMK);
        }

        return panVRF;
    }

    /**
     * True only when createPANVRF resolved a device group, since it sets both fields together.
     */
    public boolean vrfContainsFirewall(PanVRF panVRF) {
        return panVRF.firewall != null && panVRF.associatedDeviceGroup != null;
    }

    /**
     * Requires both the logical router object type and the PAN_ROUTER subtype; a null entity gives
     * false.
     */
    public boolean isPANLogicalRouter(IEntity logicalRouter) {
        if (logicalRouter != null && logicalRouter.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE &&
                logicalRouter.getSubTypesEnum().contains(ObjectType.PAN_ROUTER)) {
            return true;
        }
        return false;
    }


    /**
     * Returns null when the interface, its zone reference or the zone entity is missing, and
     * otherwise returns the zone's name. Both entities are read through the session and cast, so
     * an entity of another type throws.
     */
    private String getZoneNameAssociatedWithRI(ModelKey riMK) throws Exception {
        RouterInterface riIn = (RouterInterface) this.session.get(riMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (riIn != null && riIn.getZone() != null) {
            PANSecurityZone zone = (PANSecurityZone) this.session
                    .get(riIn.getZone().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (zone != null) {
                return zone.getName();
            }
        }
        return null;
    }

    /**
     * Holds one PAN router found on a path. Its key and the keys of its neighbouring interfaces
     * are set at construction; the zone names, device group name and firewall reference are filled
     * in by createPANVRF, and each of these may be null.
     */
    public static class PanVRF {

        public ModelKey mk;
        public ModelKey ingressInterface;
        public ModelKey egressInterface;
        public String ingressZone;
        public String egressZone;
        public String associatedDeviceGroup;
        public Reference firewall;

        public PanVRF(ModelKey mk, ModelKey ingressInterface, ModelKey egressInterface) {
            this.mk = mk;
            this.ingressInterface = ingressInterface;
            this.egressInterface = egressInterface;
        }

        @Override
        public String toString() {
            return "PanVRF{" + "mk=" + mk + ", ingressInterface=" + ingressInterface + ", egressInterface=" + egressInterface + ", ingressZone='" + ingressZone + '\'' + ", egressZone='" + egressZone + '\'' + ", associatedDeviceGroup='" + associatedDeviceGroup + '\'' + ", firewall=" + firewall + '}';
        }
    }
}
