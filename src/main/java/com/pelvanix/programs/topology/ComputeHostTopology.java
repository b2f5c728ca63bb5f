/*
 * Builds the topology graph around one host, adding nodes and edges to the shared graphBuilder.
 * Starting from the host node, call launches many asynchronous path traversals over the model
 * graph: virtual machines, manager, features, NIC switch ports, device L2 switches with their
 * portgroups, networks and switches, cluster, blade chassis, vmknics, the NSX manager with its
 * firewall, controllers and routers, and datastores. Some traversals start from another
 * traversal's future; for example, the device L2 switches feed the portgroup and switch lookups.
 * Three mapping steps then add vmknic-to-switch and NIC-to-switch edges plus underlay switch
 * ports. call waits for all of this, then runs the physical topology and returns topologyBuilder.
 */
package com.pelvanix.programs.topology;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Datastore;
import com.pelvanix.model.core.DatastoreLocation;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programlibrary.CiscoGraphHelper;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.physical.ComputePhysicalTopology;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import scala.Tuple2;
import scala.concurrent.Future;

public class ComputeHostTopology extends ComputeTopologyBase<TopologyBuilder> {
    /**
     * Upper bound, in seconds, handed to awaitDone for the single future that combines every
     * traversal and link step in call.
     */
    private static final long TOPOLOGY_TIMEOUT_SECS = 60;
    /**
     * Key of the host this graph is built around, taken as the first object of interest.
     */
    private final ModelKey host;
    private final CiscoGraphHelper ciscoGraphHelper;

    public ComputeHostTopology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
            final TopologyBuilder topologyBuilder, Schema schema,
            ListeningExecutorService executor) {
        super(graphIdentifier, session, topologyBuilder, schema, executor);
        // The objects-of-interest list must be non-empty, or get(0) throws and no topology is
        // built.
        this.host = graphIdentifier.getObjectsOfInterest().get(0);
        // Given the same graphBuilder as this class, so the Cisco underlay elements added in the
        // underlay step land in the host's graph.
        this.ciscoGraphHelper = new CiscoGraphHelper(graphBuilder, schema, session, executor);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        Stopwatch stopWatch = Stopwatch.createStarted();
        // The graph's id list holds only the host key; all other nodes are reached from it.
        graphBuilder.setIds(Arrays.asList(host.getKey()));
        graphBuilder.addNode(graphHelper.createNode(host.getKey(), graphBuilder));

        // Gathers every traversal future that successfulAsList combines below; results not added
        // here are still awaited if they feed a future that is.
        List<Future<List<ModelVertex>>> futures = new ArrayList<>();

        // Virtual machines
        processVms(futures);

        // Host Manager
        futures.add(process(host, "->manager", true));

        // Host Features
        futures.add(process(host, "->features", true));

        // Host Net card to Switch
        Future<List<ModelVertex>> pnics = process(host, "pnicSwitchPorts", true);
        futures.add(pnics);

        // Fetched with the false flag and then passed through addNodes with the host, like the
        // other false-flag results in call; the raw future is also the start point for the
        // portgroup, network and switch traversals below.
        Future<List<ModelVertex>> dl2Switches = process(host, "deviceSwitch.deviceL2Switches", false);
        futures.add(addNodes(host, dl2Switches));

        // DVS
        futures.add(process(dl2Switches, "distributedVirtualPortgroup", true));
        futures.add(process(dl2Switches, "standardPortgroup", true));

        // Every layer 2 network of the device switches is fetched, but only VXLAN-typed ones are
        // kept. That filtered future is used twice: added directly here and grouped under "VXLANs"
        // further down.
        Future<List<ModelVertex>> layer2Networks = process(dl2Switches, "layer2Networks", true);
        Future<List<ModelVertex>> vxlans = filter(layer2Networks, objectTypePredicate(ObjectType.VXLAN_L2_NETWORK));
        futures.add(vxlans);

        futures.add(addNodes(host, process(dl2Switches, "distributedVirtualSwitch", true)));
        futures.add(addNodes(host, process(dl2Switches, "hostVirtualSwitch", true)));

        futures.add(process(host, "->cluster", true));
        // chassis
        futures.add(addNodes(host, process(host, "associatedBladeServer->chassis", false)));
        futures.add(addNodes(host, process(host, "associatedBladeServer->manager", false)));

        // Get Nic to portgroup mapping
        Future<List<ModelVertex>> dvpgVmknicsFuture = processDVPGVmknics(host);
        futures.add(dvpgVmknicsFuture);

        // Get Nic to hvs/stdpg mapping
        Future<List<ModelVertex>> stdpgVmknicsFuture = processStdPGVmknics(host);
        futures.add(stdpgVmknicsFuture);

        // Switches are reached through the vmknics that have a distributed portgroup, not through
        // the device L2 switches, so this adds the DVS of each vmknic's portgroup.
        Future<List<ModelVertex>> dvsFuture = process(dvpgVmknicsFuture, "distributedVirtualPortgroup->distributedVirtualSwitch", false);
        futures.add(addNodes(host, dvsFuture));

        // NSX
        Future<List<ModelVertex>> nsxFuture = process(host, "manager->nsxManager", false);
        futures.add(addNodes(host, nsxFuture));

        // NSX Firewall
        futures.add(addNodes(host, process(nsxFuture, "->firewall", false)));

        // NSX Controller
        futures.add(group(host, process(nsxFuture, "controllerCluster->controllers", false), "NSX Controllers", ObjectType.NSX_CONTROLLER, true));

        // VXLANs
        futures.add(group(host, vxlans, "VXLANs", ObjectType.VXLAN_L2_NETWORK, false));

        // NSX DLR
        Future<List<ModelVertex>> routerDevices = process(nsxFuture, "edgeDevices.routerDevice", false);
        // Logical routers come from two paths: NSX edge router devices narrowed to the
        // distributed-router subtype, and universal routers of the manager group.
        Future<List<ModelVertex>> gldrs = filter(routerDevices, subTypePredicate(ObjectType.DISTRIBUTED_ROUTER_DEVICE));
        Future<List<ModelVertex>> uldrs = process(nsxFuture, "nsxManagerGroup.universalLDR.routerDevice", false);
        // zip completes only when both router futures succeed; if either fails, ldrs and its group
        // fail too.
        Future<List<ModelVertex>> ldrs = gldrs
            .zip(uldrs)
            .map(new Mapper<Tuple2<List<ModelVertex>, List<ModelVertex>>, List<ModelVertex>>() {
                @Override
                public List<ModelVertex> apply(Tuple2<List<ModelVertex>, List<ModelVertex>> parameter) {
                    // Merges the two router lists keyed by underlying model key, so a router found
                    // by both paths appears once. Because the second list is written last, its
                    // vertex wins: a router under key K in both lists yields one entry, the
                    // universal one.
                    Map<String, ModelVertex> retMap = new HashMap<>();
                    parameter._1.forEach(mv -> retMap.put(mv.getUnderlyingModelKey(), mv));
                    parameter._2.forEach(mv -> retMap.put(mv.getUnderlyingModelKey(), mv));
                    return new ArrayList<>(retMap.values());
                }
            }, ec);

        futures.add(group(host, ldrs, "Distributed Routers", ObjectType.DISTRIBUTED_ROUTER_DEVICE, false));

        // Datastore
        processDatastores(futures);



        // Combines all collected traversal futures into one future of their result lists.
        Future<List<List<ModelVertex>>> future = FutureUtils
            .successfulAsList(futures);



        // Vmknic --> PG --> DVS link
        Future<Void> vmknicToDvs =
                dvpgVmknicsFuture
                    .map(new Mapper<List<ModelVertex>, Void>() {
                        @Override
                        public Void apply(List<ModelVertex> vertices) {
                            try {
                                for (final ModelVertex vertex : vertices) {
                                    // The cast and the non-null portgroup reference rely on the
                                    // filter in processDVPGVmknics, which passes only vmknics with
                                    // a distributed portgroup.
                                    Vmknic vmknic = (Vmknic) vertex.getRawElement();
                                    Reference reference = vmknic.getDistributedVirtualPortgroup();
                                    // The session read is awaited with get(), so this blocks a
                                    // thread of ec for each vmknic.
                                    DistributedVirtualPortgroupData dvpg = session.<DistributedVirtualPortgroupData>get(reference.getModelKey(),
                                            BaseCoreEntity.PropertyName._canonical.name()).get();
                                    if (dvpg != null) {
                                        String dvsKey = dvpg.getDistributedVirtualSwitch().getModelKey().getKey();
                                        // The switch node is added before the edge so the edge has
                                        // both endpoints, even when the DVS traversal above has
                                        // not added it yet.
                                        graphBuilder.addNode(dvsKey);
                                        graphBuilder.addUndirectedEdge(vmknic.getModelKey().getKey(), dvsKey);
                                    }
                                }
                                return null;
                            } catch (Exception ex) {
                                logger.error("Exception encountered in vmknic dvs link ", ex);
                                throw new RuntimeException(ex);
                            }
                        }
                    }, ec);
        // Vmknic --> PG --> HVS
        Future<Void> vmknicToHvs =
                stdpgVmknicsFuture
                    .map(new Mapper<List<ModelVertex>, Void>() {
                    @Override
                    public Void apply(List<ModelVertex> vertices) {
                        try {
                            for (final ModelVertex vertex : vertices) {
                                Vmknic vmknic = (Vmknic) vertex.getRawElement();
                                // Non-null here because processStdPGVmknics only keeps vmknics
                                // with a standard portgroup.
                                Reference reference = vmknic.getStandardPortgroup();
                                StandardPortgroupData stdpg = session.<StandardPortgroupData>get(reference.getModelKey(),
                                        BaseCoreEntity.PropertyName._canonical.name()).get();
                                if (stdpg != null) {
                                    String hvsKey = stdpg.getHostVirtualSwitch().getModelKey().getKey();
                                    graphBuilder.addNode(hvsKey);
                                    graphBuilder.addUndirectedEdge(vmknic.getModelKey().getKey(), hvsKey);
                                }
                            }
                            return null;
                        } catch (Exception ex) {
                            logger.error("Exception encountered in vmknic hvs link ", ex);
                            throw new RuntimeException(ex);
                        }
                    }
                }, ec);

        // For each NIC switch port, looks up every device L2 switch it references and links the
        // port to that switch's DVS. It links to the host virtual switch only when there is no
        // DVS, so a device switch with both yields a DVS edge only.
        Future<Void> underlay = pnics
            .map(new Mapper<List<ModelVertex>, Void>() {
                @Override
                public Void apply(List<ModelVertex> vertices) {
                    try {
                        List<SwitchPort> pnicPorts = new ArrayList<>();
                        for (final ModelVertex vertex : vertices) {
                            SwitchPort pnic = (SwitchPort) vertex.getRawElement();
                            for (Reference reference : pnic.getDeviceL2Switches()) {
                                VmwareHostDeviceL2Switch dl2 = session.<VmwareHostDeviceL2Switch>get(reference.getModelKey(),
                                        BaseCoreEntity.PropertyName._canonical.name()).get();
                                // A device switch the session cannot return, or one with neither
                                // switch, adds no edge, but the port is still collected below.
                                if (dl2 != null) {
                                    if (dl2.getDistributedVirtualSwitch() != null) {
                                        String dvsKey = dl2.getDistributedVirtualSwitch().getModelKey().getKey();
                                        graphBuilder.addNode(dvsKey);
                                        graphBuilder.addUndirectedEdge(pnic.getModelKey().getKey(), dvsKey);
                                    } else if (dl2.getHostVirtualSwitch() != null) {
                                        String hvsKey = dl2.getHostVirtualSwitch().getModelKey().getKey();
                                        graphBuilder.addNode(hvsKey);
                                        graphBuilder.addUndirectedEdge(pnic.getModelKey().getKey(), hvsKey);
                                    }
                                }
                            }
                            // Every NIC port is collected, whether or not any switch link was
                            // made, so the underlay step sees all of them.
                            pnicPorts.add(pnic);
                        }

                        // Add underlay pnic links and cisco stuff.
                        List<ModelKey> underlaySwitchPortsMKs = graphHelper
                            .connectAndGetUnderlayConnectedSwitchPorts(graphBuilder, pnicPorts);
                        ciscoGraphHelper.populateGraphWithUnderlayElements(underlaySwitchPortsMKs, null);

                        return null;
                    } catch (Exception ex) {
                        logger.error("Exception encountered in host underlay graph computation ", ex);
                        throw new RuntimeException(ex);
                    }
                }
            }, ec);

        // Nested zip succeeds only if the underlay step, the combined traversals and both vmknic
        // link steps all succeed. awaitDone waits on it with TOPOLOGY_TIMEOUT_SECS.
        awaitDone(underlay.zip(future).zip(vmknicToDvs).zip(vmknicToHvs), TOPOLOGY_TIMEOUT_SECS);

        logger.debug("Time taken for graph computation is {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));

        // Elapsed time is read for the log before the watch is stopped, so the timing covers only
        // the asynchronous graph work and excludes the physical topology below.
        stopWatch.stop();

        // Compute Physical topology
        processPhysical(host);

        return topologyBuilder;
    }

    /**
     * Runs one virtual-machine traversal and splits it with a predicate and its negation. Each VM
     * goes to exactly one group, and only the special ones get the special=true property.
     */
    private void processVms(List<Future<List<ModelVertex>>> futures) {
        Future<List<ModelVertex>> vms = process(host, "virtualMachines", false);

        Predicate<ModelVertex> specialVmsPredicate = new Predicate<ModelVertex>() {
            @Override
            public boolean apply(@Nullable ModelVertex input) {
                // Assumes a non-null vertex whose raw element is VirtualMachineData; any other
                // vertex would throw here and fail the filtered futures.
                return ((VirtualMachineData) input.getRawElement()).isSpecial();
            }
        };
        Future<List<ModelVertex>> specialVms = filter(vms, specialVmsPredicate);
        PropertyBag vmPb = new PropertyBag();
        vmPb.setProperty("special", true);
        futures.add(addNodes(host, specialVms, vmPb));

        Future<List<ModelVertex>> otherVms = filter(vms, Predicates.not(specialVmsPredicate));
        futures.add(addNodes(host, otherVms));
    }

    /**
     * Splits the host's datastores by location into external and internal groups, each tagged with
     * an external flag.
     */
    private void processDatastores(List<Future<List<ModelVertex>>> futures) {
        Future<List<ModelVertex>> datastores = process(host, "datastores", false);

        Future<List<ModelVertex>> extDatastores = getDatastores(datastores, DatastoreLocation.EXTERNAL);
        Future<List<ModelVertex>> intDatastores = getDatastores(datastores, DatastoreLocation.INTERNAL);

        Map<String, Object> kv = Maps.newHashMap();
        kv.put("external", true);
        futures.add(group(host, extDatastores, "External Datastores", ObjectType.DATASTORE, kv, true));

        // A fresh map is built for the internal group, so the map passed for the external group is
        // left unchanged.
        kv = Maps.newHashMap();
        kv.put("external", false);
        futures.add(group(host, intDatastores, "Internal Datastores", ObjectType.DATASTORE, kv, true));
    }

    /**
     * Returns a future of the datastores whose location equals the given one. Datastores with any
     * other location fall into neither group built from this method.
     */
    private Future<List<ModelVertex>> getDatastores(Future<List<ModelVertex>> datastores,
            final DatastoreLocation location) {
        return datastores.map(new Mapper<List<ModelVertex>, List<ModelVertex>>() {
            @Override
            public List<ModelVertex> apply(List<ModelVertex> parameter) {
                List<ModelVertex> list = new ArrayList<>();
                for (ModelVertex v : parameter) {
                    Datastore ds = (Datastore) v.getRawElement();
                    // Logs every datastore's key and location at info level each time this filter
                    // runs, which is twice per call.
                    logger.info("DS {} Loc {}", ds.getModelKey().getKey(), ds.getLocation());
                    if (ds.getLocation().equals(location)) {
                        list.add(v);
                    }
                }
                return list;
            }
        }, ec);
    }

    /**
     * Runs the physical topology for the single host key with the same session, topologyBuilder,
     * schema and executor. It runs synchronously on the calling thread, after the asynchronous
     * work has been awaited.
     */
    protected void processPhysical(ModelKey hostKey) throws Exception {
        ComputePhysicalTopology compute =
                new ComputePhysicalTopology(Sets.newHashSet(hostKey), session, topologyBuilder, schema, executor);
        compute.call();
    }

    /**
     * Runs on ec and walks the host's vmknics relation, keeping only vmknics that reference a
     * distributed portgroup. The result feeds both the DVS traversal and the vmknic-to-DVS link
     * step.
     */
    private Future<List<ModelVertex>> processDVPGVmknics(final ModelKey host) {
        return Futures.future(new Callable<List<ModelVertex>>() {
            @Override
            public List<ModelVertex> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                    .start(host.getKey()).rel("vmknics")
                    .filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            Vmknic vmknic = (Vmknic) input.getRawElement();
                            // A vertex with no raw element is dropped rather than failing the
                            // traversal.
                            return vmknic != null && vmknic.getDistributedVirtualPortgroup() != null;
                        }
                    }).build();

                return graphHelper.process(processor, graphBuilder, true);
            }
        }, ec);

    }

    /**
     * Same traversal as processDVPGVmknics but keeps vmknics with a standard portgroup. A vmknic
     * referencing both kinds of portgroup appears in both results.
     */
    private Future<List<ModelVertex>> processStdPGVmknics(final ModelKey host) {
        return Futures.future(new Callable<List<ModelVertex>>() {
            @Override
            public List<ModelVertex> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                    .start(host.getKey()).rel("vmknics")
                    .filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            Vmknic vmknic = (Vmknic) input.getRawElement();
                            return vmknic != null && vmknic.getStandardPortgroup() != null;
                        }
                    }).build();

                return graphHelper.process(processor, graphBuilder, true);
            }
        }, ec);

    }

}
