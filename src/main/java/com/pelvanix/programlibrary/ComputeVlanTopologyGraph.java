/*
 * Builds the topology graph for a VLAN-backed layer 2 network by starting a chain of asynchronous
 * traversals in call() and joining them before the builder is returned. Vnic discovery feeds most
 * branches: VMs and their hosts, distributed and standard port groups with their switches, hosts
 * and pnics, and vnic-to-physical-router paths all derive from the vnic future. The router and
 * physical router lookups start from the L2 network key instead. Every branch writes nodes and
 * edges into the shared graphBuilder, so the order of additions is not fixed. After all futures
 * finish, the physical underlay and topology context are added using the resolved VM hosts.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.Mapper;

import com.google.common.base.Stopwatch;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.util.Try;

public class ComputeVlanTopologyGraph extends AbstractComputeL2TopologyGraph {

    private static final int TIMEOUT_SECS = 120;
    public final Logger logger = LoggerFactory.getLogger(getClass());

    public ComputeVlanTopologyGraph(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
            TopologyBuilder topologyBuilder, Schema schema, ExecutorService executor) {
        super(graphIdentifier, topologyBuilder, schema, session, executor);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        try {
            final Stopwatch stopWatch = Stopwatch.createStarted();
            // The L2 network key is the only id registered on the builder, and its node is added
            // before any async branch starts.
            graphBuilder.setIds(Arrays.asList(l2nKey.getKey()));

            // Add the L2Network Node
            graphBuilder.addNode(l2nKey.getKey());

            final Future<Iterable<ModelVertex>> vnicsF = processVnicsAsync();

            final Future<Iterable<ModelVertex>> vmsF = processVmsAsync(vnicsF);

            final Future<Iterable<ModelVertex>> vmHostFuture = processVMHostsAsync(vmsF);

            // Paths use VNIC_TO_PHYSICAL_ROUTER_PATH with VTEP-adjacent nodes removed and the
            // underlay flag off, so a vnic with no stored paths contributes none here.
            final Future<List<List<Path>>> pathsF = new ComputeVnicPaths(session, ec)
                    .processPathsByVertexAsync(vnicsF, PathType.VNIC_TO_PHYSICAL_ROUTER_PATH, true, false);
            final Future<Iterable<List<Path>>> pathComputation = addPathsToGraph(pathsF);

            final Future<Iterable<ModelVertex>> dvpgF = processDvpgAsync(vnicsF);

            final Future<Iterable<ModelVertex>> dvsF = processDvsAsync(dvpgF);
            // DVS and HVS host resolution both take the same VM host future, so each of these
            // branches also waits on VM host discovery.
            final Future<Iterable<ModelVertex>> dvsHostsFuture = processDVSOrHVSHostsAsync(dvsF, vmHostFuture);
            final Future<Iterable<ModelVertex>> dvsPnicFuture = processVlanDVPGPnicAsync(dvpgF);

            final Future<Iterable<ModelVertex>> spgF = processStandardPortgroupAsync(vnicsF);

            final Future<Iterable<ModelVertex>> hvsF = processHvsAsync(spgF);
            final Future<Iterable<ModelVertex>> hvsHostsFuture = processDVSOrHVSHostsAsync(hvsF, vmHostFuture);
            final Future<Iterable<ModelVertex>> spgPnicFuture = processStandardPGPnicAsync(spgF);

            Future<Void> routerFuture = graphProgramHelper.processRouterAsync(modelGraph, l2nKey, graphBuilder, ec);

            final Future<Void> physicalRouterFuture = processPhysicalRouter(l2nKey);

            Future<Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>>> zipF = vnicsF.zip(vmHostFuture);
            Future<Void> endF = zipF.map(new Mapper<Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>>, Void>() {
                public Void apply(Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>> tuple) {
                    Iterable<ModelVertex> vnicIds = tuple._1();
                    Iterable<ModelVertex> hosts = tuple._2();

                    Iterable<String> vnicEntityIds = entityUtils.getModelKeys(vnicIds);
                    // Walks from every vnic through its port group and device L2 switches to their
                    // switch ports, keeping only SwitchPort vertices; processPnics then links
                    // those pnics to the VM hosts that reference them.
                    Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                            .start(vnicEntityIds.iterator())
                            .rel("switchPortGroup.deviceL2Switches.switchPortBases")
                            .filterClass(SwitchPort.class).build();
                    final List<ModelVertex> pnics = processPnics(processor, hosts);

                    List<Pair<SwitchPort, HostData>> pnicHostList = graphProgramHelper
                            .createSwitchPortHostMapping(pnics, hosts);
                    // A failure while connecting underlay switch ports is rethrown unchecked,
                    // which fails endF and with it the combined future awaited below.
                    try {
                        List<ModelKey> underlaySwitchPortsMKs = graphProgramHelper
                                 .connectAndGetUnderlaySwitchPorts(graphBuilder, pnicHostList);
                        ciscoGraphHelper.populateGraphWithUnderlayElements(underlaySwitchPortsMKs, null);
                        return null;
                    } catch (Exception ex) {
                        logger.error("Exception encountered in vxlan graph computation");
                        throw new RuntimeException(ex);
                    }
                    
                }
            }, ec);

            // Execute Simultaneous Tasks
             Future finalFuture = endF.zip(physicalRouterFuture).zip(routerFuture).zip(dvsHostsFuture).zip(dvsF).zip(hvsF).zip(hvsHostsFuture).zip(pathComputation).zip(dvsPnicFuture).zip(spgPnicFuture);

            // Only the leaf futures are zipped; intermediate ones such as vmsF, dvpgF and spgF are
            // covered because the zipped futures depend on them, and a zip fails when any part
            // fails.
            try {
                Await.result(finalFuture, Duration.Inf());
            } catch (Exception e) {
                logger.error("Vlan Topology computation timed out", e);
                // On failure the builder is returned with whatever the branches had already added,
                // and the underlay and context steps are skipped.
                return topologyBuilder;
            }

            // vmHostFuture has already succeeded here because endF was derived from it; the two
            // gets unwrap the Option and then the Try.
            Iterable<ModelVertex> hostKeys = vmHostFuture.value().get().get();
            processPhysicalUnderlay(hostKeys);
            setTopologyContext();
            logger.info("Time taken for vlan graph computation l2n {} is {} ms", l2nKey, stopWatch.elapsed(TimeUnit.MILLISECONDS));

            stopWatch.stop();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return topologyBuilder;

    }

    /**
     * Links every pnic to the first router reached from the L2 network through its gateway router
     * interfaces, but only when that router is neither an edge nor a distributed router; with no
     * router found or an empty pnic list the graph is unchanged.
     */
    private void connectPnicsToPhysicalRouter(List<ModelVertex> pnics) {

        Processor<Vertex, ModelVertex> routerProcessor = new PathProcessorBuilder(modelGraph).start(l2nKey.getKey())
                .rel("gatewayRouterNetworkInterfaces.router").build();

        if (routerProcessor.hasNext()) {
            LogicalRouter router = (LogicalRouter) routerProcessor.next().getRawElement();
            for (ModelVertex pnic : pnics) {
                if (!ModelUtils.isEdgeRouter(router) && !ModelUtils.isDistributedRouter(router)) {
                    graphBuilder.addNode(router.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(pnic.getId(), router.getModelKey().getKey());
                }
            }

        }

    }

    /**
     * Indexes every traversed SwitchPort by model key, then for each host adds both nodes and an
     * undirected edge for each pnic switch port reference found in the index. For example, a host
     * referencing ports A and B when the traversal yielded only A gets a single edge to A. The
     * returned list holds all traversed vertices, matched or not.
     */
    private List<ModelVertex> processPnics(Processor<Vertex, Vertex> processor, Iterable<ModelVertex> hosts) {
        // Create a switchPortMap for every switchport and then for every host, find switchport corresponding
        // to host and create edge
        Map<ModelKey, SwitchPort> switchPortMap = new HashMap();
        List<ModelVertex> pnics = new ArrayList<>();
        for (Iterator iterator = processor.iterator(); iterator.hasNext();) {
            // Traversed vertices must be ModelVertex instances wrapping SwitchPort, and host
            // vertices must wrap HostData, or the casts throw.
            Vertex pnic = (Vertex) iterator.next();
            pnics.add((ModelVertex) pnic);
            SwitchPort sp = (SwitchPort) pnic.getRawElement();
            switchPortMap.put(sp.getModelKey(), sp);
        }

        for (ModelVertex host : hosts) {
            HostData hostData = (HostData) host.getRawElement();
            for (Reference spRef : hostData.getPnicSwitchPorts()) {
                SwitchPort switchPort = switchPortMap.get(spRef.getModelKey());
                if (switchPort != null) {
                    graphBuilder.addNode(switchPort.getModelKey().getKey());
                    graphBuilder.addNode(hostData.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(switchPort.getModelKey().getKey(), hostData.getModelKey().getKey());
                }
            }
        }

        return pnics;
    }

}
