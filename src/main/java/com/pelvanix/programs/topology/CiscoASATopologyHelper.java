/*
 * Finds Cisco ASA firewall contexts along a forward path and the ASA access rules that apply
 * between two IPs. getCiscoASAVRFs walks interior path nodes, loads logical routers that are
 * physical-router VRFs, confirms through the model graph that the associated device is an ASA, and
 * records each with its neighbouring nodes as ingress and egress interfaces. createCiscoASAVRF
 * derives the security context from the VRF name and resolves a firewall reference for it.
 * getApplicableCiscoASAFWRules then queries access rules for that context through SearchUtils.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoASATopologyHelper {

    public static final Logger logger = LoggerFactory.getLogger(CiscoASATopologyHelper.class);
    private IReadSession session;
    private SearchUtils searchUtils;
    private ModelGraph modelGraph;

    public CiscoASATopologyHelper(IReadSession session, SearchUtils searchUtils, ModelGraph modelGraph) {
        this.session = session;
        this.searchUtils = searchUtils;
        this.modelGraph = modelGraph;
    }

    /**
     * Maps each VRF's model key to its firewall context. Any exception ends the scan, is logged,
     * and the entries gathered so far are returned; a path of fewer than three components gives an
     * empty map. A VRF seen twice keeps its last ingress and egress pair.
     */
    public Map<ModelKey, ComputeVMToVMTopology.GenericFirewallVRF> getCiscoASAVRFs(Path fwdPath) {
        Map<ModelKey, ComputeVMToVMTopology.GenericFirewallVRF> asaVRFMap = new HashMap<>();
        try {
            List<PathComponent> pathNodes = fwdPath.getPathNodes();
            // The loop starts one past the beginning and stops one short of the end so the ingress
            // node at i - 1 and the egress node at i + 1 always exist.
            for (int i = 1; i < pathNodes.size() - 1; i++) {
                PathNode pathNode = (PathNode) pathNodes.get(i);
                // Nodes carrying the "dumyDDR" property are skipped, so their ids are never parsed
                // as model keys.
                if (pathNode.getPropertyBag().getProperty("dumyDDR") == null) {

                    ModelKey pathMK = ModelKey.create(pathNode.getNode().getId());
                    if (pathMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) {
                        // The canonical entity may be null when absent from the session, which the
                        // check below guards before reading subtypes.
                        IEntity vrf = session.get(pathMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (vrf != null && vrf.getSubTypesEnum().contains(ObjectType.PHYSICAL_ROUTER) && isCiscoASAVRF(pathMK)) {

                            // The node before the VRF is taken as the ingress interface and the
                            // node after as the egress interface.
                            PathNode incomingRI = (PathNode) pathNodes.get(i - 1);
                            ModelKey ingressRIMK = ModelKey.create(incomingRI.getNode().getId());
                            PathNode egressRI = (PathNode) pathNodes.get(i + 1);
                            ModelKey egressRIMK = ModelKey.create(egressRI.getNode().getId());
                            ComputeVMToVMTopology.GenericFirewallVRF asaVRF = createCiscoASAVRF(vrf, ingressRIMK, egressRIMK);
                            asaVRFMap.put(pathMK, asaVRF);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occurred in adding firewall context for ASA physical firewalls", ex);
        }
        return asaVRFMap;
    }

    /**
     * ip1 is matched as source and ip2 as destination, inside the security context named by the
     * firewall. An inbound rule applies if it is applied to all interfaces or to the ingress
     * interface; an outbound rule only if applied to the egress interface; disabled rules are
     * excluded. The customer id comes from the firewall reference.
     */
    public Set<ModelKey> getApplicableCiscoASAFWRules(String ip1, String ip2, ComputeVMToVMTopology.GenericFirewallVRF asaVRF) throws Exception {
        int customerId = asaVRF.firewall.getModelKey().getCustomerId();
        String queryFwd = String.format("asa access rule where (source ip = '%s' or configuredSources.modelKey = '%s') and (destination ip = '%s' or configuredDestinations.modelKey = '%s') and security context = '%s' and ((direction = 'in' and (anyAppliedTo = true or appliedTo.entityRef.modelKey='%s')) or (direction = 'out' and appliedTo.entityRef.modelKey = '%s')) and disabled = false", ip1, asaVRF.ingressInterface, ip2, asaVRF.egressInterface, asaVRF.firewall.getName(), asaVRF.ingressInterface, asaVRF.egressInterface);
        Set<ModelKey> rules = runQuery(customerId, queryFwd);
        logger.info("Query For ASA firewall Rules :: [{}] , Results Size [{}]", queryFwd, rules.size());
        return rules;
    }

    /**
     * Only the first CiscoL3SwitchDevice reached through routerDevice.associatedDevices is
     * checked; it counts as ASA when its vendor subtype equals "CISCOASA" ignoring case. A null
     * subtype or no such device gives false.
     */
    public boolean isCiscoASAVRF(ModelKey vrfMk) {
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(vrfMk.getKey())
                .rel("routerDevice.associatedDevices")
                .filterFunction(element -> {
                    Vertex input = (Vertex) element;
                    if (input.getRawElement() != null && input.getRawElement() instanceof CiscoL3SwitchDevice) {
                        return true;
                    }
                    return false;
                })
                .build();
        if (processor.hasNext()) {
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) processor.next().getRawElement();
            if (device.getVendorSubType() != null && device.getVendorSubType().equalsIgnoreCase("CISCOASA")) {
                return true;
            }
        }
        return false;
    }

    public ComputeVMToVMTopology.GenericFirewallVRF createCiscoASAVRF(IEntity vrf, ModelKey ingressRIMK, ModelKey egressRIMK) throws Exception {
        ComputeVMToVMTopology.GenericFirewallVRF asaVRF = new ComputeVMToVMTopology.GenericFirewallVRF(vrf.getModelKey(), ingressRIMK, egressRIMK);
        // E.g. a VRF named "ctx1-vrf" yields security context "ctx1", which also becomes the
        // firewall reference's name.
        String securityContext = getSecurityContextNameFromASAVRF(vrf.getName());
        // The reference is looked up or created in the config store under a GUID built from the
        // manager id and the security context.
        asaVRF.firewall = ConfigStoreUtils.getOrCreateReference(session.getConfigStore(),
                vrf.getModelKey().getCustomerId(),
                GuidUtils.getCiscoASAFirewallGuid(getManagerId(vrf.getManager()), securityContext),
                ObjectType.CISCOASA_FIREWALL,
                securityContext);
        return asaVRF;
    }

    /**
     * Strips the trailing "-vrf"; since lastIndexOf is used, "a-vrf-vrf" gives "a-vrf". Names
     * without the suffix throw RuntimeException, which getCiscoASAVRFs catches and logs.
     */
    private String getSecurityContextNameFromASAVRF(String asaVrfName) {
        if (asaVrfName.endsWith("-vrf")) {
            int index = asaVrfName.lastIndexOf("-vrf");
            return asaVrfName.substring(0, index);
        } else {
            throw new RuntimeException("Unable to extract ASA firewall name from VRF name - " + asaVrfName);
        }
    }

    /**
     * Uses the reference's name when present, which avoids a session read; otherwise loads the
     * manager and returns its name, throwing if it does not exist.
     */
    private String getManagerId(Reference managerRef) throws Exception {
        if (managerRef.getName() != null) {
            return managerRef.getName();
        } else {
            BaseManager manager = (BaseManager) session.get(managerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (manager == null) {
                throw new RuntimeException("Unable to get manager ID since manager does not exist for mk - " + managerRef.getModelKey());
            } else {
                return manager.getName();
            }
        }
    }

    /**
     * Runs the query for one customer in UTC, asking for model keys only, with no implicit sort or
     * facets, and blocks on the result future. A null result or no doc ids gives an empty set.
     */
    private Set<ModelKey> runQuery(int customerId, String query) throws Exception {
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setDisableImplicitSort(true);
        context.setIncludeFacets(false);
        context.setIncludeModelKeyOnly(true);
        SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, Collections.emptySet(), context).get();
        if (queryResult == null || DocIds.isNullOrEmpty(queryResult.getDocIds())) {
            logger.info("Query result null for query {}", query);
            return Collections.emptySet();
        }
        return DocIds.toMksSet(queryResult.getDocIds());
    }

}
