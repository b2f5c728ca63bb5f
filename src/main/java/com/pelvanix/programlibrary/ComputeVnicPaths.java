/*
 * Computes paths from vnics toward routers, running one asynchronous task per vnic for callers
 * that hold a future of vnics. The two async entry points differ only in whether the input holds
 * graph vertices or Vnic entities. Each flat-maps the input future, schedules processVnic for
 * every vnic on the shared execution context, and combines the results with
 * FutureUtils.successfulAsList. processVnic reads stored paths from the vnic's paths anchor
 * entity, or for underlay vnics falls back to a traversal to device L2 switches. It then filters
 * those paths by the vnic's pnic and vmknic associations and prepends the VM node. The ModelGraph
 * built from the session in each constructor serves every traversal.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

@SuppressWarnings("unchecked")
public class ComputeVnicPaths {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Relation path followed by getHostForVnic from a vnic key to its host.
     */
    private static final String VNIC_TO_HOST_PATH = "virtualMachine->host";

    private final IReadSession session;
    private final SessionUtils sessionUtils;
    private final ExecutionContext ec;
    private final ModelPathUtils utils;
    private final ModelGraph modelGraph;

    /**
     * Opens a temporary read session over the entity source; every other field is then derived
     * from that session exactly as in the session constructor.
     */
    @Deprecated
    public ComputeVnicPaths(IModelEntitySource source, ExecutionContext ec) {
        this.session = SessionFactory.getInstance().getReadSessionTemporary(source);
        this.ec = ec;
        this.sessionUtils = new SessionUtils(this.session);
        this.utils = new ModelPathUtils(this.session);
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
    }

    public ComputeVnicPaths(IReadSession session, ExecutionContext ec) {
        this.session = session;
        this.ec = ec;
        this.sessionUtils = new SessionUtils(this.session);
        this.utils = new ModelPathUtils(this.session);
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
    }

    /**
     * Each vertex must wrap a Vnic, since its raw element is cast before processing. Because of
     * flatMap, the returned future completes only after the combined per-vnic future does, not
     * when scheduling ends.
     */
    public Future<List<List<Path>>> processPathsByVertexAsync(Future<Iterable<ModelVertex>> vnicsFuture,
            final PathType pathType, final boolean removeVtepAdajacentNodes, final boolean isUnderlay) {
        return vnicsFuture.flatMap(new Mapper<Iterable<ModelVertex>, Future<List<List<Path>>>>() {
            @Override
            public Future<List<List<Path>>> apply(Iterable<ModelVertex> vnicIds) {
                final Stopwatch stopwatch = Stopwatch.createStarted();
                List<Future<List<Path>>> futures = new ArrayList<>();
                for (ModelVertex v : vnicIds) {
                    Future<List<Path>> f = Futures.future(
                            () -> processVnic((Vnic)v.getRawElement(), pathType, removeVtepAdajacentNodes, isUnderlay),
                            ec);
                    futures.add(f);
                }

                Future<List<List<Path>>> finalFuture = FutureUtils.successfulAsList(futures);
                // The stopwatch covers only the scheduling of the per-vnic tasks, because those
                // tasks run later on ec.
                stopwatch.stop();
                logger.debug("Time taken for path computation is {} millis", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return finalFuture;
            }
        }, ec);
    }

    /**
     * Performs the same fan-out as processPathsByVertexAsync, but takes Vnic entities directly, so
     * no cast from a vertex is needed.
     */
    public Future<List<List<Path>>> processPathsByVnicAsync(Future<Iterable<Vnic>> vnicsFuture,
    		final PathType pathType, final boolean removeVtepAdajacentNodes, final boolean isUnderlay) {    	
        return vnicsFuture.flatMap(new Mapper<Iterable<Vnic>, Future<List<List<Path>>>>() {
            @Override
            public Future<List<List<Path>>> apply(Iterable<Vnic> vnicIds) {                    
                final Stopwatch stopwatch = Stopwatch.createStarted();
                List<Future<List<Path>>> futures = new ArrayList<>();
                for (Vnic v : vnicIds) {
                    Future<List<Path>> f = Futures.future(new Callable<List<Path>>() {

                        @Override
                        public List<Path> call() throws Exception {
                        	return processVnic(v, pathType, removeVtepAdajacentNodes, isUnderlay);                            
                        }

                    }, ec);
                    futures.add(f);
                }
                
                Future<List<List<Path>>> finalFuture = FutureUtils.successfulAsList(futures);
                stopwatch.stop();
                logger.debug("Time taken for path computation is {} millis", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return finalFuture;
            }
        }, ec);
    }

    
    /**
     * Does not throw: any exception is logged and the paths built so far are returned, so a
     * failing vnic yields an empty or partial list rather than a failed task.
     */
    private List<Path> processVnic(Vnic vnic, final PathType pathType, final boolean removeVtepAdajacentNodes, final boolean isUnderlay) {
    	logger.info("Process vnic={}, pathType={}, removeVtepAdajacentNodes={}, isUnderlay={}", vnic.getModelKey() , pathType, removeVtepAdajacentNodes, isUnderlay);
    	Stopwatch sp = Stopwatch.createStarted();
        List<Path> pathsList = new ArrayList<>();
        try {

            final Reference layer2Network = vnic.getLayer2Network();
            // The L2 network's object type selects the handling: a policy manager segment takes
            // the shortcut below, and an NSX-T network disables the device L2 switch fallback. A
            // vnic with no L2 network is neither.
            final boolean isNSXT = (layer2Network != null && layer2Network.getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK_VALUE);
            final boolean isVMC = (layer2Network != null && layer2Network.getModelKey().getObjectType() == ObjectType.POLICYMANAGER_SEGMENT_VALUE);

            List<Path> all = Lists.newArrayList();
            // For a policy manager segment the result is one synthetic path: the VM when present,
            // then the vnic, then an ephemeral port created for the vnic and VM. The stored paths,
            // the filters and the later VM prepend are all skipped.
            if(isVMC){
            	Path vmcUnderlayPath = new Path();
            	if(vnic.getVirtualMachine() != null){
            		vmcUnderlayPath.addPathNode(PathUtils.pathNode(vnic.getVirtualMachine().getModelKey()));
            	}
            	vmcUnderlayPath.addPathNode(PathUtils.pathNode(vnic.getModelKey()));
            	vmcUnderlayPath.addPathNode(PathUtils.pathNode(new VMToVMTopologyUtils()
            	        .createEphmeralPortForVnicAndVm(modelGraph, vnic).getModelKey()));
            	all.add(vmcUnderlayPath);
                return all;            	
            }
            
            // Stored paths live on a PathsAnchorEntity whose guid is derived from the vnic. Only
            // paths of the requested type are read, with VTEP-adjacent nodes removed when the flag
            // is set.
            PathsAnchorEntity pAnchorEntity = (PathsAnchorEntity) sessionUtils
                    .get(vnic.getModelKey().getCustomerId(), PathUtils.getPathsAnchorGuid(vnic),
                            ObjectType.PATHS_ANCHOR_ENTITY, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (pAnchorEntity != null) {            	
                Iterable<PathsEntity> pathsEntities = utils.getPaths(pAnchorEntity, pathType);
                all.addAll(PathUtils.getUIPaths(pathsEntities, removeVtepAdajacentNodes));
            }

            List<Path> paths = Lists.newLinkedList();             
            
            if (NullOrEmpty.isFalse(all)) {
                paths.addAll(all);  
            } else {
                // Without stored paths, only underlay vnics outside NSX-T fall back to vnic to device L2 switch paths
                if (isUnderlay && !isNSXT) {
                    logger.info("Paths list not found for vnic {} and isUnderlay is true, then calculate vnic to dl2 path", vnic.getModelKey());
                    paths.addAll(getVnicToDeviceL2SwitchPath(vnic.getModelKey()));
                } else {
                    logger.warn("Path to router not available for vnic {}", vnic.getModelKey());
                    // Returning here leaves pathsList empty, so this vnic contributes no paths.
                    return pathsList;
                }
            }
            
			// Paths are narrowed first to those consistent with the vnic's associated pnics, then
			// to those matching its vmknic association. Each path that remains is copied with the
			// VM node in front, so a path [n1, n2] becomes [VM, n1, n2].
			Iterable<Path> filteredPaths1 = utils.filterPathBasedOnVnicAssociatedPnics(paths, vnic.getModelKey());			
            Iterable<Path> filteredPaths =  utils.filterPathBasedVnicToVmknicAssociation(filteredPaths1, vnic.getModelKey());
            logger.info("# of paths to router for vnic {} is {}", vnic.getObjectGuid(), Iterables.size(filteredPaths));
            for (Path p : filteredPaths) {
                Path p2 = PathUtils.prependPathNode(p, PathUtils.pathNode(vnic.getVirtualMachine().getModelKey()));
                logger.info("Computed path [{}] for vnic", PathUtils.printPath(p2));
                pathsList.add(p2);
            }
            logger.debug("Time taken for processVnic() = {} ms", sp.elapsed(TimeUnit.MILLISECONDS));            
          
        } catch (Exception ex) {
            logger.error("Exception occurred while adding path for vnic {}", vnic.getModelKey(), ex);
        }
        return pathsList;
    }    
    
    /**
     * Returns one path per device L2 switch that is reachable from the vnic through its port group
     * and sits on the vnic's own host. When no host is found, the list is empty.
     */
    private List<Path> getVnicToDeviceL2SwitchPath(ModelKey nic) {
        List<Path>  paths = Lists.newLinkedList();
        Reference hostRef = getHostForVnic(nic);
        
        if (hostRef == null) {
            return Collections.emptyList();
        }
        
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(nic.getKey())
                .rel("switchPortGroup.deviceL2Switches").filterClass(VmwareHostDeviceL2Switch.class).filterFunction(vertex-> {
                    VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) vertex.getRawElement();
                    return deviceL2Switch.getHost().getModelKey().equals(hostRef.getModelKey());
                }).build();     
        

        while(processor.hasNext()) {
            Path path = new Path();
            processor.next();
            // Only ModelVertex entries of the processor's current path become path nodes, so a
            // walk from vnic to port group to switch yields a three-node path.
            List processorCurrentPath = processor.getCurrentPath();
            Iterable<ModelVertex> filteredPath = Iterables.filter(processorCurrentPath, (Object input) -> {
                return (input instanceof ModelVertex);
            });
            for (ModelVertex element : filteredPath) {
                path.addPathNode(PathUtils.pathNode(element.getModelKey()));
            }
            paths.add(path);
        }
        logger.info("For NIC={}, nic to dl2 paths={}", nic, paths);
        return paths;
    }

    @Nullable
    private Reference getHostForVnic(ModelKey vnic){
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(vnic.getKey())
                .rel(VNIC_TO_HOST_PATH)
                .build();
        if(processor.hasNext()) {
            Vertex v = processor.next();
            return (Reference)v.getRawElement();
        } else {
            return null;
        }
    }
    
}
