/*
 * Computes the VM-to-VM path through a load balancer virtual server by running
 * ComputeVMToVMTopology twice, VM1 to the virtual server and then the virtual server to VM2, with
 * both runs writing into the same TopologyBuilder. call then sorts the paths left in the builder
 * by their first node and stitches them into one forward path and one reverse path. It merges
 * their property bags with deepMergePBsInPath and replaces the builder's paths with the two
 * stitched ones. key1, key2 and vsKey are fixed in the constructor.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.events.DPHealthService;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * This class finds path (returns properly stitched forward and reverse paths) from one VM to another determining path via LB
 * in both directions
 * so this is semantically equivalent to two invocations of "ComputeVMToVMTopology" accounting for paths
 * via the LB virtual server object.
 * The input "GraphIdentifier" needs at least 3 objectsOfInterest (VM1, VM2 and the LB Virtual Server)
 *
 */
public class ComputeVMToVMviaLB extends BaseComputeTopology {
    private ModelKey key1;
    private ModelKey key2;
    private ModelKey vsKey;

    /**
     * Constructor arguments kept so call can pass them on to both ComputeVMToVMTopology runs.
     */
    GraphIdentifier<ModelKey> graphIdentifier = null;
    IReadSession readSession = null;
    TopologyBuilder topologyBuilder = null;
    Schema schema = null;
    ListeningExecutorService executor = null;
    DPHealthService dpHealthService = null;
    VMRouteSelector vmRouteSelector = null;
    boolean includeUnderlay = false;

    public ComputeVMToVMviaLB(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session, TopologyBuilder topologyBuilder,
                                  Schema schema, ListeningExecutorService executor, DPHealthService dpHealthService,
                                  VMRouteSelector vmRouteSelector, boolean includeUnderlay) {
        super(session, topologyBuilder, schema, executor);

        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() >= 3, "at least 3 objects of interest are needed");

        List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        // With exactly three keys, the order VM1, VM2, virtual server is taken as given; with
        // more, keys are chosen by type instead.
        if (objs.size() > 3) {
            // Pick the VMs and the virtual server out of the objects of interest
            Collection vmKeys = Collections2.filter(objs, new Predicate<ModelKey>() {
                @Override
                public boolean apply(@Nullable ModelKey input) {
                    return ModelUtils.isVirtualMachine(input);
                }
            });

            Collection virtualServerKeys = Collections2.filter(objs, new Predicate<ModelKey>() {
                @Override
                public boolean apply(@Nullable ModelKey input) {
                    return ModelUtils.isLBVirtualServer(input);
                }
            });

            // Collections2.filter keeps list order, so the first two VM keys in the input become
            // key1 and key2, and the first virtual server becomes vsKey.
            if (vmKeys.size() >= 2) {
                Iterator<ModelKey> vmKeysIter = vmKeys.iterator();
                key1 = vmKeysIter.next();
                key2 = vmKeysIter.next();
            }

            if (virtualServerKeys.size() >= 1) {
                Iterator<ModelKey> vsKeysIter = virtualServerKeys.iterator();
                vsKey = vsKeysIter.next();
            }
        } else {
            key1 = objs.get(0);
            key2 = objs.get(1);
            vsKey = objs.get(2);
        }

        this.graphIdentifier = graphIdentifier;
        this.readSession = session;
        this.topologyBuilder = topologyBuilder;
        this.schema = schema;
        this.executor = executor;
        this.dpHealthService = dpHealthService;
        this.vmRouteSelector = vmRouteSelector;
        this.includeUnderlay = includeUnderlay;
    }

    @Override
    public TopologyBuilder call() throws Exception {

        try {
            // One firewall context factory shared by both path computations
            FirewallContextFactory reusableFirewallContextFactory = new FirewallContextFactory(graphIdentifier.getCustomerId(), session);
            // Each leg has its own try, so when the VM-to-VS leg fails it is only logged and the
            // VS-to-VM leg still runs; the stitching below then sees that leg as null.
            try {
                // VM to VS
                GraphIdentifier<ModelKey> giForVMToVS = new GraphIdentifier<>();
                List<ModelKey> vmToVSObjOfInterestList = new ArrayList<>();
                vmToVSObjOfInterestList.add(key1);
                vmToVSObjOfInterestList.add(vsKey);
                giForVMToVS.setObjectsOfInterest(vmToVSObjOfInterestList);
                // Both legs are scoped to the caller's customer id.
                giForVMToVS.setCustomerId(graphIdentifier.getCustomerId());
                ComputeVMToVMTopology vmToVSComputer = new ComputeVMToVMTopology(giForVMToVS, session, topologyBuilder, schema, executor,
                        dpHealthService, vmRouteSelector, includeUnderlay, reusableFirewallContextFactory);
                vmToVSComputer.call();
            } catch (Exception e) {
                logger.error("Error in finding VM to VS path", e);
            }

            try {
                //VS to VM
                GraphIdentifier<ModelKey> giForVSToVM = new GraphIdentifier<ModelKey>();
                List<ModelKey> vsToVMObjOfInterestList = new ArrayList<ModelKey>();
                vsToVMObjOfInterestList.add(vsKey);
                vsToVMObjOfInterestList.add(key2);
                giForVSToVM.setObjectsOfInterest(vsToVMObjOfInterestList);
                giForVSToVM.setCustomerId(graphIdentifier.getCustomerId());
                ComputeVMToVMTopology vsToVMComputer = null;
                vsToVMComputer = new ComputeVMToVMTopology(giForVSToVM, session, topologyBuilder, schema, executor,
                        dpHealthService, vmRouteSelector, includeUnderlay, reusableFirewallContextFactory);
                vsToVMComputer.call();
            } catch (Exception e) {
                logger.error("Error in finding VS to VM path", e);
            }

            // VM to VS (forward) + VS to VM (forward) + VS to VM (reverse) + VM to VS (reverse)
            // Classify the computed paths by their first hop
            Set<Path> tempPaths = topologyBuilder.getPaths();
            Path vmToVSPath = null;
            Path vsToVMForwardPath = null;
            Path vsToVMReversePath = null;

            // Paths are sorted by their first node id, compared without regard to case: a path
            // starting at key1 is the VM1 to VS leg, one starting at key2 is the way back from
            // VM2, and any other start is the VS to VM2 leg. If several paths fall in one class,
            // the last one iterated is kept.
            for (Path path : tempPaths) {
                PathNode firstNode = (PathNode) path.getPathNodes().get(0);
                String firstNodeMK = (String)firstNode.getNode().getId();
                if(firstNodeMK.equalsIgnoreCase(key1.getKey())) {
                    vmToVSPath = path;
                } else if (firstNodeMK.equalsIgnoreCase(key2.getKey())) {
                    vsToVMReversePath = path;
                } else {
                    vsToVMForwardPath = path;
                }
            }

            Path finalForwardPath = new Path();
            // The first leg's nodes are also pushed on a stack so they can be replayed
            // last-to-first onto the reverse path.
            Stack<PathComponent> forReversePath = new Stack<PathComponent>();
            if(null != vmToVSPath) {
                for (PathComponent pc: vmToVSPath.getPathNodes()) {
                        finalForwardPath.addPathNode(pc);
                        forReversePath.push(pc);
                }
            } else {
                logger.error("vmToVSPath is null");
            }

            if(null != vsToVMForwardPath) {
                for(PathComponent pc : vsToVMForwardPath.getPathNodes()) {
                    finalForwardPath.addPathNode(pc);
                }
                finalForwardPath.setPathContext(vsToVMForwardPath.getPathContext());
                // The stitched path is partial when either leg is partial. If the VM to VS
                // leg is missing, it is marked partial.
                finalForwardPath.setPartial(vsToVMForwardPath.isPartial() || (null == vmToVSPath) || (vmToVSPath.isPartial()));
                // The first leg's bag is merged under the second leg's bag, so on a shared key the
                // VS-to-VM value wins or lists are joined; null is passed when the first leg is
                // missing.
                finalForwardPath.setPropertyBag(deepMergePBsInPath(null != vmToVSPath ? vmToVSPath.getPropertyBag() : null, vsToVMForwardPath.getPropertyBag()));
            } else {
                logger.error("vsToVMForwardPath is null");
            }

            Path finalReversePath = new Path();
            if (null != vsToVMReversePath) {
                for(PathComponent pc : vsToVMReversePath.getPathNodes()) {
                    finalReversePath.addPathNode(pc);
                }
                // The reverse path takes its context from the VM2 return leg, and its partial flag
                // and property bag are built the same way as the forward path's.
                finalReversePath.setPathContext(vsToVMReversePath.getPathContext());
                finalReversePath.setPartial(vsToVMReversePath.isPartial() || (null == vmToVSPath) || (vmToVSPath.isPartial()));
                finalReversePath.setPropertyBag(deepMergePBsInPath(null != vmToVSPath ? vmToVSPath.getPropertyBag() : null, vsToVMReversePath.getPropertyBag()));
            } else {
                logger.error("vsToVMReversePath is null");
            }


            // Appends the first leg's nodes in reverse, so the reverse path lists the VM2 return
            // leg and then VS back to VM1. This runs even when the return leg is missing, leaving
            // only the reversed first leg.
            while (!forReversePath.empty()){
                finalReversePath.addPathNode(forReversePath.pop());
            }

            Set<Path> finalPaths = new HashSet<Path>();
            finalPaths.add(finalForwardPath);
            finalPaths.add(finalReversePath);
            // The builder's paths are replaced, so only the two stitched paths remain visible to
            // callers.
            topologyBuilder.setPaths(finalPaths);
        } catch (Exception e) {
            // Any failure while stitching is logged, and the builder keeps whatever paths it held
            // at that point.
            logger.error("Caught exception {}", e);
        }
        // The ids are set outside the try, so key1 and key2 are marked even when stitching failed.
        List<String> mkIdsList = new ArrayList<String>();
        mkIdsList.add(key1.getKey());
        mkIdsList.add(key2.getKey());
        topologyBuilder.getTopologyGraphBuilder().setIds(mkIdsList);
        return topologyBuilder;
    }

    /**
     * Merges two property bags; list values present in both are concatenated,
     * for other common keys the value of path2PB wins.
     */
    public static PropertyBag deepMergePBsInPath(PropertyBag path1PB, PropertyBag path2PB)
    {
        PropertyBag finalPB = new PropertyBag();
        // An empty bag stands in for a null path2PB, so the loops below need no null checks; a
        // null path1PB gives a result holding only path2PB's entries.
        PropertyBag tempPath2PB = new PropertyBag();

        if(null != path2PB) {
            tempPath2PB = (PropertyBag)PropertyBag.copy(path2PB);
        }

        // Check for common properties and apply policy
        if(null != path1PB) {
            for (PropertyBag.PropertyObject po : path1PB.getProperties()) {
                // A key counts as common only when path2PB's value for it is non-null.
                if (tempPath2PB.getProperty(po.getKey()) != null) {
                    Object value = (Object) tempPath2PB.getProperty(po.getKey());
                    // Only path2PB's value is tested for being a List; when it is one, path1PB's
                    // elements come first, followed by path2PB's.
                    if (value instanceof List) {
                        List<?> tempList = new ArrayList<>();
                        tempList.addAll((List) po.getValue());
                        tempList.addAll((List) value);
                        finalPB.setProperty(po.getKey(), tempList);
                    } else {
                        finalPB.setProperty(po.getKey(), value);
                    }
                    // Each common key is removed once handled, so the final loop adds only the
                    // keys that path1PB lacks.
                    tempPath2PB.removeProperty(po.getKey());
                } else {
                    // Keys found only in path1PB are copied as they are.
                    finalPB.setProperty(po.getKey(), po.getValue());
                }
            }
        }

        // Now add in remaining non-common props in path2PB
        for (PropertyBag.PropertyObject po : tempPath2PB.getProperties()) {
            finalPB.setProperty(po.getKey(), po.getValue());

        }

        return finalPB;
    }


        /**
         * Code to test path merging routines
         */
        public static void main(String args[]) {

            // Merging p1 {a=1, b=[a,b]} with p2 {a=42, b=[x,y], c=123} yields a=42, b=[a,b,x,y]
            // and c=123; the result is neither printed nor checked.
            PropertyBag p1 = new PropertyBag();
        p1.setProperty("a", 1);

            List<String> p1list = new ArrayList<String>();
            p1list.add("a");
            p1list.add("b");
        p1.setProperty("b", p1list);

            PropertyBag p2 = new PropertyBag();
        p2.setProperty("a", 42);
                List<String> p2list = new ArrayList<String>();
                p2list.add("x");
                p2list.add("y");
        p2.setProperty("b", p2list);
        p2.setProperty("c", 123);

            ComputeVMToVMviaLB.deepMergePBsInPath(p1, p2);

        }
}
