/*
 * Computes underlay paths between two VMware host device L2 switches. The endpoints are first
 * checked synchronously for type and network count. Each endpoint is then loaded and traversed
 * asynchronously in the model graph towards uplink switch ports. The two results are zipped and
 * joined by PathUtils, with every mapping step running on the supplied executor. Validation
 * failures and exceptions thrown during setup give a completed future with an empty list rather
 * than a failed one.
 */
package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.concurrent.Future;

/**
 * This class validates the input endpoints and generates underlay paths.
 */
public class UnderlayPathsComputationFunction {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final IReadSession session;

    private final ModelGraph modelGraph;

    private final ListeningExecutorService executor;

    /**
     * Used here only for joinPaths; path nodes are built with the static PathUtils.pathNode.
     */
    private final PathUtils pathUtils = new PathUtils();

    public UnderlayPathsComputationFunction(IReadSession session, ModelGraph modelGraph, ListeningExecutorService executor) {
        this.session = session;
        this.modelGraph = modelGraph;
        this.executor = executor;
    }

    public Future<List<Path>> computePaths(final ModelKey begin, final ModelKey end) {

        logger.info("Computing underlay path from [{}] to [{}]", begin.getKey(), end.getKey());
        // Invalid endpoints give an empty list, which callers cannot tell apart from "no paths
        // found".
        if (!validateEndPoints(begin, end)) {
            return Futures.successful(new ArrayList<>());
        }

        try {
            // Both traversals start before the zip, so the two endpoints are resolved
            // concurrently.
            final Future<List<Path>> paths1 = computeUnderlayPath(begin);
            final Future<List<Path>> paths2 = computeUnderlayPath(end);

            // The zipped future completes when both sides do and fails if either fails; the catch
            // below sees only exceptions thrown while setting the futures up, not failures inside
            // them.
            final Future<Tuple2<List<Path>, List<Path>>> p1 = paths1.zip(paths2);
            return p1.map(new Mapper<Tuple2<List<Path>, List<Path>>, List<Path>>() {
                @Override
                public List<Path> apply(Tuple2<List<Path>, List<Path>> pathsTuple) {
                    // The begin-side paths are passed first and the end-side paths second;
                    // swapping the tuple order would swap the join's inputs.
                    return pathUtils.joinPaths(pathsTuple._1(), pathsTuple._2());
                }
            }, ExecutionContexts.fromExecutor(executor));

        } catch (Exception ex) {
            return Futures.successful(new ArrayList<>());
        }
    }

    /**
     * Called once for each endpoint; the parameter name does not limit it to the begin side.
     */
    private Future<List<Path>> computeUnderlayPath(final ModelKey begin) throws Exception {

        Future<IEntity> beginEntityF = FutureUtils.guavaFutureToAkkaFuture(session.get(begin,
                BaseCoreEntity.PropertyName._canonical.name()));
        return beginEntityF.map(new Mapper<IEntity, List<Path>>() {

            public List<Path> apply(IEntity beginEn) {
                List<Path> paths = new ArrayList<>();
                Processor<Vertex, Vertex> p1;
                PathProcessorBuilder ppb;

                // The cast relies on validateEndPoints having already checked the object type.
                VmwareHostDeviceL2Switch beginDL2S = (VmwareHostDeviceL2Switch) beginEn;
                ppb = new PathProcessorBuilder(modelGraph).start(begin.getKey());
                // Only the first network is read; validation requires exactly one, so that network
                // decides whether the switch is VXLAN.
                boolean vxlan = beginDL2S.getLayer2Networks().iterator().next().getModelKey().getObjectType() == ObjectType.VXLAN_L2_NETWORK.getNumber();
                final Reference hostRef = beginDL2S.getHost();
                if (vxlan) {
                    // For a VXLAN switch the traversal first moves through the ports' underlay
                    // vmknics to the switches of their port group, keeping only switches on the
                    // same host as the start switch.
                    ppb.rel("switchPortBases.underlayVmknic.switchPortGroup.deviceL2Switches").filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) input.getRawElement();
                            if (deviceL2Switch.getHost().getModelKey().equals(hostRef.getModelKey())) {
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // From the current vertices it follows switchPortBases to SwitchPort objects that
                // are uplinks without an underlay vmknic; each match ends one path.
                p1 = ppb
                        .rel("switchPortBases")
                        .filterClass(SwitchPort.class)
                        .filterFunction(new Predicate<Vertex>() {
                            @Override
                            public boolean apply(@Nullable Vertex input) {
                                SwitchPort sp = (SwitchPort) input.getRawElement();
                                return (sp.isUplink() && null == sp.getUnderlayVmknic());
                            }
                        }).build();
                // Each next() moves to one matching uplink, and getCurrentPath gives the vertex
                // chain that led to it, so one path is produced per match.
                while (p1.hasNext()) {
                    Path path = new Path();
                    p1.next();
                    List processorCurrentPath = p1.getCurrentPath();
                    // Elements that are not ModelVertex are dropped, so only model objects become
                    // path nodes.
                    Iterable<ModelVertex> filteredPath = Iterables.filter(processorCurrentPath, new Predicate() {
                        @Override
                        public boolean apply(@Nullable Object input) {
                            return (input instanceof ModelVertex);
                        }
                    });
                    for (ModelVertex element : filteredPath) {
                        // Path nodes are built from model keys alone; the entities are not loaded
                        // here.
                        path.addPathNode(PathUtils.pathNode(element.getModelKey()));
                    }
                    paths.add(path);
                }
                return paths;
            }
        }, ExecutionContexts.fromExecutor(executor));
    }

    /**
     * Validates the input endpoints, expectation is that both endpoints are VMware host DL2S
     * each associated with exactly one layer 2 network
     */
    private boolean validateEndPoints(ModelKey begin, ModelKey end) {
        try {
            // Type checks come before any fetch, so a wrong-type key costs no storage read.
            if (begin.getObjectType() != ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH.getNumber()) {
                logger.error("Invalid begin endpoint {}", begin.getKey());
                return false;
            }
            if (end.getObjectType() != ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH.getNumber()) {
                logger.error("Invalid end endpoint {}", end.getKey());
                return false;
            }
            // fetch DL2S
            VmwareHostDeviceL2Switch dl2s1 = (VmwareHostDeviceL2Switch) session.get(begin,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            int dl2s1NetworkCount = dl2s1.getLayer2Networks().size();
            // Both zero and several networks are rejected, because the traversal reads only the
            // first network to decide the VXLAN case.
            if (dl2s1NetworkCount != 1) {
                logger.error("Invalid network count [{}] associated with DL2S {} ", dl2s1NetworkCount, begin.getKey());
                return false;
            }
            VmwareHostDeviceL2Switch dl2s2 = (VmwareHostDeviceL2Switch) session.get(end,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            int dl2s2NetworkCount = dl2s2.getLayer2Networks().size();
            if (dl2s2NetworkCount != 1) {
                logger.error("Invalid network count [{}] associated with DL2S {} ", dl2s2NetworkCount, end.getKey());
                return false;
            }
        } catch (Exception ex) {
            // Any failure, including a failed lookup or a failed cast, is logged and treated as
            // invalid endpoints.
            logger.error("Exception occured", ex);
            return false;
        }
        return true;
    }
}
