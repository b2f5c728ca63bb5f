/*
 * Helpers for NSX-T model queries against a read session. They check whether an entity's manager
 * is at version 2.4 or later, build bookmark keys for stream events, and filter compute-manager
 * references by object type. They also find VLAN layer-2 networks reached from a router
 * interface's default-route next hops, and test whether a router interface is an internal routing
 * port. Apart from the logger the class holds no fields, so one instance can serve any session.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.routing.RouteUtil;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTHelper {
    private static final Logger logger = LoggerFactory.getLogger(NSXTHelper.class);

    /**
     * Check if an entity comes from NSXTFlash NSX-T version >= 2.4
     *
     * e.g could be used to verify if an entity is sourced from latest NSX-T version which cannot be determined from this particular entity.
     * Is intentionally made defensive to return false if unable to determine or on exception.
     */
    public boolean isNSXTFlashOnwards(IReadSession session, ModelKey entityMk) {
        // Starts from the entity's own key, which stays in use when the entity is a manager or
        // when the entity or its manager reference cannot be read.
        ModelKey managerMk = entityMk;
        NSXTManager manager = null;
        try {
            if(ObjectType.NSXT_MANAGER_VALUE != entityMk.getObjectType()) { // if the object itself is not manager, fetch it to determine its managerMk
                IEntity entity = (IEntity)session.get(entityMk, _canonical.name()).get();
                if(null != entity && null != entity.getManager()) {
                    managerMk = entity.getManager().getModelKey();
                }
            }
            manager = (NSXTManager)session.get(managerMk, _canonical.name()).get();
        } catch (Exception  e) {
            logger.warn("Could not fetch entity/manager " +  entityMk , e );
        }
        // Any fetch failure leaves manager null, so the result is false rather than an exception.
        return ( null != manager && CommonUtils.versionGreaterOrEqual("2.4", manager.getVersion()) );
    }

    /**
     * Joins the anchor key, the event type and each enricher value with "-". For example, "mk1", 5
     * and {"a","b"} give "mk1-5-a-b", and an empty array gives "mk1-5".
     */
    public String createBookmarkKeyForStreamEvents(String anchorMK, int eventOt, String[] enricher) {
        String defaultKey = anchorMK + "-" + eventOt;
        String enrichments = "";
        for(String enrichment : enricher) {
            enrichments += "-" + enrichment;
        }
        return defaultKey + enrichments;
    }

    /**
     * Filter compute managers by object type.
     *
     * @param allComputeManagers : CM to filter
     * @param objectType         : ObjectType to filter on
     * @return filtered list of Reference of compute manager
     */
    public Set<Reference> filterComputeManagerByObjectType(Set<Reference> allComputeManagers, @NotNull ObjectType objectType) {
        // Matches on the numeric object type of each reference's model key and builds a new set.
        Set<Reference> filteredCM = new HashSet<>();
        for (Reference cmRef : allComputeManagers) {
            if (cmRef.getModelKey().getObjectType() == objectType.getNumber()) {
                filteredCM.add(cmRef);
            }
        }
        return filteredCM;
    }

    /**
     * Collects VLAN layer-2 network keys reached from the next-hop endpoint IPs of default routes
     * that leave through this interface. Supplied routes are copied. A null argument instead
     * triggers a lookup on the interface's internal VRF. Returns an empty set when no default
     * routes exist.
     */
    public Set<ModelKey> getUplinkVlansForRI(RouterInterface ri, IReadSession session, ListeningExecutorService executor, @Nullable List<Route> defaultRoutes) throws Exception{
        ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        Set<ModelKey> l2MKs = new HashSet<>();
        List<Route> _defaultRoutes;

        if(null == defaultRoutes) {
            RouteUtil routeUtil = new RouteUtil();
            _defaultRoutes = routeUtil.getDefaultRoutes(ri.getInternalVrf(), session, executor);
        } else {
            _defaultRoutes = new ArrayList<>( defaultRoutes );
        }

        if(NullOrEmpty.isTrue(_defaultRoutes))
            return l2MKs;

        // Interface names compare case-insensitively. Routes with no interface name or no next-hop
        // endpoint are dropped.
        List<String> nextHopEips = _defaultRoutes.stream()
                .filter(r -> NullOrEmpty.isFalse(r.getInterfaceName())  && r.getInterfaceName().equalsIgnoreCase(ri.getInterfaceName()))
                .map(Route::getNextHopEndpointIPEntity)
                .filter(Objects::nonNull)
                .map(r -> r.getModelKey().getKey())
                .collect(Collectors.toList());

        // Traverses from each next-hop endpoint through its numbered network interfaces to their
        // layer-2 networks.
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(nextHopEips.iterator())
                .rel("numberedNetworkInterfaces.layer2Network")
                .filterFunction(vertexObject -> {
                    Vertex vertex = (Vertex)vertexObject;
                    Layer2Network layer2Network = (Layer2Network) vertex.getRawElement();
                    // keep only layer 2 networks of object type 12
                    return ObjectType.VLAN_L2_NETWORK_VALUE == layer2Network.getModelKey().getObjectType() ;
                }).build();
        // Layer-2 networks reached from several next hops appear once in the set.
        while (processor.hasNext()) {
            l2MKs.add(((ModelVertex)processor.next()).getModelKey());
        }
        return l2MKs;
    }

    /**
     * Returns false for a null reference or an interface that is not found. It returns true only
     * when the router port type equals INTERNAL_ROUTING_PORT, ignoring case.
     */
    public static boolean isInterSrRI(Reference riRef, IReadSession session) throws Exception{
        if(null == riRef) {
            logger.warn("RI is null.");
            return false;
        }
        RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(), _canonical.name()).get();
        return null != ri && "INTERNAL_ROUTING_PORT".equalsIgnoreCase(ri.getRouterPortType());
    }

}
