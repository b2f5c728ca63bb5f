/*
 * Builds the topology graph for one L2 network key, l2nKey, including its VXLAN underlay. A chain
 * of Scala futures collects vnics, VMs, hosts, portgroups, switches, vnic-to-router paths and
 * routers into the shared graphBuilder. Off the hosts, it keeps only the vmknics on VTEP
 * portgroups, resolves the physical NICs behind them and links the underlay switch ports. call()
 * blocks until the joined futures finish, then adds the physical underlay for the VM hosts and
 * sets the topology context. If the joined wait fails, call() returns the builder without those
 * last steps; any other exception is rethrown wrapped.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.Mapper;

import com.google.common.base.Stopwatch;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Fields used in call(), such as l2nKey, graphBuilder, modelGraph, ec, session and the helpers,
 * are inherited from AbstractComputeL2TopologyGraph.
 */
public class ComputeVxLanTopologyGraph extends AbstractComputeL2TopologyGraph {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Passes the same arguments to the superclass, but in its order, with session after schema.
     */
    public ComputeVxLanTopologyGraph(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
                                     TopologyBuilder topologyBuilder, Schema schema,
                                     ExecutorService executor) {
        super(graphIdentifier, topologyBuilder, schema, session, executor);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        try {
            logger.info("Starting l2 topology computation for [{}]", l2nKey);
            Stopwatch stopWatch = Stopwatch.createStarted();

            // The network key becomes both the builder's id list and its first node before any
            // future starts adding to the builder.
            graphBuilder.setIds(Arrays.asList(l2nKey.getKey()));
            graphBuilder.addNode(l2nKey.getKey());
            Future<Iterable<ModelVertex>> vnicsF = processVnicsAsync();
            // The VM lookup is chained on the vnic future, so it starts only once the vnics are
            // known.
            Future<Iterable<ModelVertex>> vmsF = processVmsAsync(vnicsF);

            Future<List<List<Path>>> pathsF = new ComputeVnicPaths(session, ec)
                    .processPathsByVertexAsync(vnicsF, PathType.VNIC_TO_PHYSICAL_ROUTER_PATH, true, false);
            Future<Iterable<List<Path>>> pathComputation = addPathsToGraph(pathsF);
            Future<Iterable<ModelVertex>> vmHostFuture = processVMHostsAsync(vmsF);
            Future<Iterable<ModelVertex>> dvpgF = processDvpgAsync(vnicsF);
            Future<Iterable<ModelVertex>> dvsF = processDvsAsync(dvpgF);
            // Host discovery waits on two sources: the switches reached through the portgroups,
            // and the hosts of the VMs.
            Future<Iterable<ModelVertex>> hostsFuture = processDVSOrHVSHostsAsync(dvsF, vmHostFuture);
            Future<Iterable<ModelVertex>> dvsPnicFuture = processVxlanDVPGPnicAsync(dvpgF);
            Future<Void> routerFuture = graphProgramHelper.processRouterAsync(modelGraph, l2nKey, graphBuilder, ec);

            //traverse vmknic and add
            Future<Iterable<Vmknic>> vmknicFuture = hostsFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<Vmknic>>() {
                @Override
                public Iterable<Vmknic> apply(Iterable<ModelVertex> allHosts) {
                    List<Vmknic> vmknics = new ArrayList<>();
                    Processor<Vertex, Vertex> processor =
                            new PathProcessorBuilder(modelGraph)
                                    .start(entityUtils.getModelKeys(allHosts).iterator())
                                    .rel("vmknics")
                                    .filterClass(Vmknic.class)
                                    .build();
                    while (processor.hasNext()) {
                        Vmknic vmknic = (Vmknic) processor.next().getRawElement();
                        Reference dvpgRef = vmknic.getDistributedVirtualPortgroup();
                        if (dvpgRef == null) {
                            logger.error("No dvpg found for vmknic {} on host {}",
                                    vmknic.getObjectGuid(), vmknic.getServer().getObjectGuid());
                            continue;
                        }
                        try {
                            // Loads only the _canonical property of the portgroup and blocks on
                            // get() inside the mapper, which runs on ec. A null entity is not
                            // selected.
                            IEntity dvpg = session.get(dvpgRef.getModelKey(),
                                    BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (dvpg != null && VMwareModelUtils.isVTEP(dvpg.getName())) {
                                logger.debug("Selected vmknic for host {} ", vmknic.getServer().getObjectGuid());
                                vmknics.add(vmknic);
                            }
                        } catch (Exception e) {
                            logger.error("Failed to retrieve dvpg {}", dvpgRef.getObjectGuid(), e);
                        }
                    }
                    return vmknics;
                }
            }, ec);

            //add pnic connected to switchport
            Future<List<Iterable<ModelVertex>>> pnicF =
                    vmknicFuture.flatMap(new Mapper<Iterable<Vmknic>, Future<List<Iterable<ModelVertex>>>>() {
                        @Override
                        public Future<List<Iterable<ModelVertex>>> apply(Iterable<Vmknic> vmknics) {
                            // Starts one pnic lookup per selected VTEP vmknic.
                            // FutureUtils.successfulAsList combines them into a single future of
                            // the list.
                            List<Future<Iterable<ModelVertex>>> pnicFut = new ArrayList<>();
                            for (Vmknic vmknic : vmknics) {
                                pnicFut.add(graphProgramHelper.processVmknicAsync(modelGraph, graphBuilder,
                                        vmknic, ec));
                            }
                            return FutureUtils.successfulAsList(pnicFut);
                        }
                    }, ec);
            Future<Iterable<ModelVertex>> flattenPnics = pnicF.map(new Mapper<List<Iterable<ModelVertex>>, Iterable<ModelVertex>>() {
                @Override
                public Iterable<ModelVertex> apply(List<Iterable<ModelVertex>> input) {
                    // Concatenates the per-vmknic pnic results into one iterable.
                    return Iterables.concat(input);
                }
            }, ec);

            //zip for merged underlay computation
            Future<Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>>> zipF = hostsFuture.zip(flattenPnics);
            Future<Void> f = zipF.map(new Mapper<Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>>, Void>() {
                @Override
                public Void apply(Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>> tuple2) {
                    Iterable<ModelVertex> hosts = tuple2._1();
                    Iterable<ModelVertex> pnics = tuple2._2();
                    // Pairs each switch port found from the pnics with its host's data. Errors
                    // while linking the underlay are logged and swallowed, so future f still
                    // completes normally.
                    List<Pair<SwitchPort, HostData>> pnicHostList =
                            graphProgramHelper.createSwitchPortHostMapping(FluentIterable.from(pnics).toList(), hosts);
                    try {
                        List<ModelKey> underlaySwitchPortsMKs =
                                graphProgramHelper.connectAndGetUnderlaySwitchPorts(graphBuilder, pnicHostList);
                        ciscoGraphHelper.populateGraphWithUnderlayElements(underlaySwitchPortsMKs, null);
                    } catch (Exception e) {
                        logger.error("Vxlan Topology error in underlay computation", e);
                    }
                    return null;
                }
            }, ec);

            // Joins five futures: underlay, VM hosts, router, path insertion and VXLAN portgroup
            // pnics. Only completion matters here, so the raw type is enough, and the wait fails
            // if any one of them fails.
            Future finalF = f.zip(vmHostFuture)
                    .zip(routerFuture)
                    .zip(pathComputation)
                    .zip(dvsPnicFuture);
            try {
                // Duration.Inf means the calling thread waits with no timeout.
                Await.result(finalF, Duration.Inf());
            } catch (Exception e) {
                logger.error("Vxlan Topology computation failed", e);
                // Returns whatever the builder holds so far, skipping the physical underlay and
                // the topology context.
                return topologyBuilder;
            }

            // The first get() unwraps the Option and the second the Try. Both are present because
            // Await returned normally after vmHostFuture, part of finalF, succeeded.
            Iterable<ModelVertex> hostKeys = vmHostFuture.value().get().get();
            processPhysicalUnderlay(hostKeys);
            setTopologyContext();
            logger.info("Time taken for graph computation l2 {} is {} ms", l2nKey, stopWatch.elapsed(TimeUnit.MILLISECONDS));
            // The elapsed time is read for the log line before the stopwatch is stopped.
            stopWatch.stop();

        } catch (Exception e) {
            logger.error("L2 topology computation failed for: " + l2nKey, e);
            // Wraps any other failure, including one from processPhysicalUnderlay or
            // setTopologyContext, so it reaches the caller of call().
            throw new RuntimeException(e);
        }
        return topologyBuilder;
    }


}
