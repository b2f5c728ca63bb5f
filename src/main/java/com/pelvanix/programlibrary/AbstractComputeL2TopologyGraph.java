/*
 * Builds a layer-2 topology graph around one network entity by chaining asynchronous model
 * traversals, each of which writes the vertices it visits into a shared graph builder.
 * processVnicsAsync is the only traversal stage that starts from the network key. Every other
 * stage maps a future of earlier results, so it runs only after that future completes, and a
 * failed input skips it and passes the failure on. All futures run on the executor given to the
 * constructor. Host results can be narrowed to a known host set, precomputed paths can be merged
 * into the topology, and the hosts found can seed a synchronous physical topology computation.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.physical.ComputePhysicalTopology;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Implements Callable but leaves call() to subclasses, which combine the protected stage methods
 * below and return the TopologyBuilder they filled.
 */
public abstract class AbstractComputeL2TopologyGraph implements Callable<TopologyBuilder> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Key of the first object of interest; it is the start of the vnic traversal and the node
     * placed in the topology context.
     */
    protected final ModelKey l2nKey;
    /**
     * Taken from topologyBuilder once, at construction; the traversal stages add nodes and edges
     * to this builder from executor threads.
     */
    protected final GraphBuilder graphBuilder;
    protected final TopologyBuilder topologyBuilder;
    protected final ModelGraph modelGraph;
    protected final EntityUtils entityUtils;
    protected final GraphProgramHelper graphProgramHelper;
    protected final CiscoGraphHelper ciscoGraphHelper;
    /**
     * Wraps the executor so that every Futures.future and map call in this class schedules its
     * work on that same pool.
     */
    protected final ExecutionContext ec;
    protected final IReadSession session;
    protected final Schema schema;
    protected final ExecutorService executor;

    protected AbstractComputeL2TopologyGraph(GraphIdentifier<ModelKey> graphIdentifier,
            TopologyBuilder topologyBuilder, Schema schema, IReadSession session, ExecutorService executor) {
        // A null identifier fails here with NullPointerException, and an empty object list fails
        // on the next line with IllegalArgumentException, before any field is assigned.
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 object of interest");

        List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
        // Only the first object of interest is used; any further ones are ignored.
        l2nKey = objs.get(0);

        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.topologyBuilder = topologyBuilder;
        this.session = session;
        this.modelGraph = new ModelGraph(session, schema);
        this.entityUtils = new EntityUtils();
        this.graphProgramHelper = new GraphProgramHelper(session, entityUtils);
        this.executor = executor;
        this.ec = ExecutionContexts.fromExecutor(executor);
        this.ciscoGraphHelper = new CiscoGraphHelper(this.graphBuilder, schema, session, executor);
        this.schema = schema;
    }

    /**
     * Root stage: follows the network's "vnics" relation from l2nKey, and its result feeds the VM,
     * distributed port group and standard port group stages.
     */
    protected Future<Iterable<ModelVertex>> processVnicsAsync() {
        return Futures.future(new Callable<Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> call() throws Exception {
                Stopwatch sp = Stopwatch.createStarted();
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(l2nKey.getKey())
                        .rel("vnics")
                        .build();
                // graphBuilder is passed so the helper can record the traversal in the graph; the
                // returned vertices become the input of whichever stage maps this future.
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processVnicsAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Maps the vnic result to the VMs reached over "virtualMachine", once the vnic future has
     * succeeded.
     */
    protected Future<Iterable<ModelVertex>> processVmsAsync(Future<Iterable<ModelVertex>> vnicsFuture) {
        return vnicsFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> vnicIds) {
                Stopwatch sp = Stopwatch.createStarted();
                // Converts the previous stage's vertices to key strings, which become the start
                // points of the next traversal.
                Iterable<String> ids = entityUtils.getModelKeys(vnicIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("virtualMachine")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processVmsAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Follows "distributedVirtualPortgroup" from each vnic; the result is the input for the
     * distributed switch and the vlan or vxlan uplink stages.
     */
    protected Future<Iterable<ModelVertex>> processDvpgAsync(Future<Iterable<ModelVertex>> vnicsFuture) {
        return vnicsFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> vnicIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(vnicIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("distributedVirtualPortgroup")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processDvpgAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Maps distributed port groups to their "distributedVirtualSwitch"; the result can be paired
     * with host vertices in processDVSOrHVSHostsAsync.
     */
    protected Future<Iterable<ModelVertex>> processDvsAsync(Future<Iterable<ModelVertex>> dvpgFuture) {
        return dvpgFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> dvpgIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(dvpgIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("distributedVirtualSwitch")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processDvsAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Standard-switch branch, parallel to processDvpgAsync: follows "standardPortgroup" from each
     * vnic.
     */
    protected Future<Iterable<ModelVertex>> processStandardPortgroupAsync(Future<Iterable<ModelVertex>> vnicsFuture) {
        return vnicsFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> vnicIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(vnicIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("standardPortgroup")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processStandardPortgroupAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Maps standard port groups to their "hostVirtualSwitch", the standard-switch counterpart of
     * processDvsAsync.
     */
    protected Future<Iterable<ModelVertex>> processHvsAsync(Future<Iterable<ModelVertex>> spgFuture) {
        return spgFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> spgIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(spgIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("hostVirtualSwitch")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processHvsAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Unlike the other stages, this one does not hand the processor to graphProgramHelper; it
     * walks the paths itself and adds only selected vertices and edges.
     */
    Future<Iterable<ModelVertex>> processVxlanDVPGPnicAsync(Future<Iterable<ModelVertex>> dvpgF) {
        return dvpgF.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> dvpgIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(dvpgIds);
                //the relationship clauses are different from processVlanDVPGPnicAsync
                //To maintain the same graph structure as in vlan, the nodes are added manually after the traversal
                //The structure should be host(s) -> dvs -> dvpg -> dvlan -> dvl2switch -> pnic,
                //while the traversal result is dvpg -> dl2s->ports
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("deviceL2Switches.switchPortBases")
                        .filterClass(SwitchPort.class)//filter out the dvlan objects to simplify
                        .rel("underlayVmknic.switchPortGroup.deviceL2Switches.uplinkPorts")
                        .build();
                // Collects the last vertex of every path, so a pnic reached over two different
                // paths appears twice in the returned list.
                List<ModelVertex> pnics = new ArrayList<>();
                while (processor.hasNext()) {
                    ModelVertex v = (ModelVertex) processor.next();
                    pnics.add(v);
                    // The full path from the start vertex is needed here, not just its end vertex,
                    // because the nodes to add are picked from it by position.
                    List path = processor.getCurrentPath();
                    //the switch ports order is hosts -> dvs -> dvpg -> port -> dvlan -> port -> dvlan ->(Or pg)->underlayVmknic->pg-> dvs->dl2s->pnic
                    //However, the dvlan objects are filtered out, they are dvpg -> port -> dvlan ? ->underlayVmknic->pg-> dvs->dl2s->pnic
                    String dvpgMK = ((ModelVertex) path.get(1)).getUnderlyingModelKey();
                    // Positions 1, 2 and 7 of the path are read as the port group, the device L2
                    // switch and the pnic, so every path must hold at least eight vertices or
                    // get() throws and fails the future.
                    String dl2sMK = ((ModelVertex) path.get(2)).getUnderlyingModelKey();
                    String pnicMK = ((ModelVertex) path.get(7)).getUnderlyingModelKey();
                    // Adds port group, L2 switch and pnic as nodes and links them port group to
                    // switch to pnic, skipping the intermediate ports and vmknic vertices of the
                    // traversal.
                    graphBuilder.addNode(dvpgMK);
                    graphBuilder.addNode(dl2sMK);
                    graphBuilder.addNode(pnicMK);
                    graphBuilder.addUndirectedEdge(dvpgMK, dl2sMK);
                    graphBuilder.addUndirectedEdge(dl2sMK, pnicMK);
                }
                logger.debug("Time taken processDVSPnicAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return pnics;
            }
        }, ec);
    }

    /**
     * Vlan case: the uplink ports sit directly on the port group's device L2 switches, so one
     * relation chain reaches them and the helper records them like the other stages.
     */
    Future<Iterable<ModelVertex>> processVlanDVPGPnicAsync(Future<Iterable<ModelVertex>> dvpgF) {
        return dvpgF.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> dvpgIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(dvpgIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("deviceL2Switches.uplinkPorts")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processDVSPnicAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Find the pnics for Standard Port Groups
     *
     * @param spgF : Pathprocessor results - spgs
     * @return standard port group pnics
     */
    Future<Iterable<ModelVertex>> processStandardPGPnicAsync(Future<Iterable<ModelVertex>> spgF) {
        // Same "deviceL2Switches.uplinkPorts" chain as the vlan stage, but started from standard
        // port groups.
        return spgF.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> spgIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(spgIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("deviceL2Switches.uplinkPorts")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processStandardPGPnicAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /**
     * Find the hosts for both DVS or HVS
     *
     * @return each DVSs hosts
     */
    protected Future<Iterable<ModelVertex>> processDVSOrHVSHostsAsync(
            Future<Iterable<ModelVertex>> dvsOrHvsFuture,
            Future<Iterable<ModelVertex>> hostF) {

        // zip waits for both futures; if either fails, the mapped result fails too and no host
        // traversal runs.
        return dvsOrHvsFuture.zip(hostF)
                .map(new Mapper<Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>>, Iterable<ModelVertex>>() {
                    @Override
                    public Iterable<ModelVertex> apply(Tuple2<Iterable<ModelVertex>, Iterable<ModelVertex>> result) {
                        Stopwatch sp = Stopwatch.createStarted();

                        Iterable<ModelVertex> dvsIds = result._1();
                        Iterable<ModelVertex> hostIds = result._2();
                        // Host keys from the second future form a lookup set, so each candidate
                        // host is checked in constant time.
                        Set<ModelKey> hostMKs = new HashSet<>();
                        Iterator<ModelVertex> iter = hostIds.iterator();
                        while (iter.hasNext()) {
                            IEntity en = (IEntity) iter.next().getRawElement();
                            hostMKs.add(en.getModelKey());
                        }

                        Iterable<String> ids = entityUtils.getModelKeys(dvsIds);
                        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                                .rel("hosts")
                                .filterFunction(new Predicate<Vertex>() {
                                    @Override
                                    public boolean apply(@Nullable Vertex input) {
                                        IEntity host = (IEntity) input.getRawElement();
                                        return hostMKs.contains(host.getModelKey());
                                    }
                                })
                                .build();
                        List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                        logger.debug("Time taken processDVSOrHVSHostsAsync() = {} ms",
                                sp.elapsed(TimeUnit.MILLISECONDS));
                        return ret;
                    }
                }, ec);
    }

    /**
     * Find the hosts for VMs
     *
     * @param vmsFuture : Pathprocessor results - vms
     * @return vm hosts
     */

    protected Future<Iterable<ModelVertex>> processVMHostsAsync(Future<Iterable<ModelVertex>> vmsFuture) {
        // Maps each VM to its single "host" relation; these hosts can then be passed as the second
        // future of processDVSOrHVSHostsAsync.
        return vmsFuture.map(new Mapper<Iterable<ModelVertex>, Iterable<ModelVertex>>() {
            @Override
            public Iterable<ModelVertex> apply(Iterable<ModelVertex> vmIds) {
                Stopwatch sp = Stopwatch.createStarted();
                Iterable<String> ids = entityUtils.getModelKeys(vmIds);
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(ids.iterator())
                        .rel("host")
                        .build();
                List<ModelVertex> ret = graphProgramHelper.process(processor, graphBuilder, true);
                logger.debug("Time taken processVMHostsAsync() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                return ret;
            }
        }, ec);
    }

    /** Go through the physical router and add it to the vlan topology graph if needed
     */
    protected Future<Void> processPhysicalRouter(final ModelKey l2nKey) {
        // Starts from the l2nKey parameter, which shadows the field, so a caller can look up the
        // router for a network other than the one the object was built for.
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Stopwatch sp = Stopwatch.createStarted();
                Processor<Vertex, ModelVertex> processor2 = new PathProcessorBuilder(modelGraph).start(l2nKey.getKey())
                        .rel("gatewayRouterNetworkInterfaces->router")
                        .build();
                // Only the first router reached is added, and as a lone node with no edges; if
                // none is found, the graph is left unchanged.
                if (processor2.hasNext()) {
                    // The raw element is cast to Reference to read its model key; a different
                    // element type would fail the future with ClassCastException.
                    Reference router = (Reference) processor2.next().getRawElement();
                    logger.info("Adding router {} in vlan topology", router.getModelKey());
                    graphBuilder.addNode(router.getModelKey().getKey());
                }
                logger.debug("Time taken processPhysicalRouter() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));
                // The Void future carries no value; callers can only wait on it for completion or
                // failure.
                return null;
            }
        }, ec);
    }

    protected Future<Iterable<List<Path>>> addPathsToGraph(Future<List<List<Path>>> pathsF) {
        // Runs once the path lists are ready; an empty outer or inner list simply adds nothing.
        return pathsF.map(new Mapper<List<List<Path>>, Iterable<List<Path>>>() {
            @Override
            public Iterable<List<Path>> apply(List<List<Path>> pathList) {
                for (List<Path> paths : pathList) {
                    for (Path path : paths) {
                        // Each path is both recorded on the topology builder and expanded into
                        // nodes and edges of its graph builder, so the two views stay in step.
                        topologyBuilder.addPath(path);
                        PathUtils.addPathToGraph(topologyBuilder.getTopologyGraphBuilder(), path);
                    }
                }
                // Returns the same list it received, so the caller can chain further work on the
                // merged paths.
                return pathList;
            }
        }, ec);
    }

    /**
     * Sets the network key as the context node of the topology, with no other context fields set
     * here.
     */
    protected void setTopologyContext() {
        TopologyContext context = new TopologyContext();
        Node node = new Node(l2nKey.getKey());
        context.setNode(node);
        topologyBuilder.setContext(context);
    }

    protected void processPhysicalUnderlay(Iterable<ModelVertex> hostVertices) throws Exception {
        // Iterables.transform gives a lazy view, so model keys are read only when the physical
        // topology iterates them; a null vertex would throw at that point.
        Iterable<ModelKey> hostKeys = Iterables.transform(hostVertices, new Function<ModelVertex, ModelKey>() {
            @Override
            public ModelKey apply(@Nullable ModelVertex o) {
                return o.getModelKey();
            }
        });
        ComputePhysicalTopology compute = new ComputePhysicalTopology(hostKeys, session, topologyBuilder, schema,
                executor);
        // Runs the physical computation on the calling thread and ignores its return value; any
        // exception it throws propagates to the caller.
        compute.call();
    }
}
