/*
 * Walks the model graph from a vmknic, through its port group, to the device L2 switches that
 * belong to the given host, then to their uplink switch ports that have no underlay vmknic. Every
 * traversal that reaches such a port is turned into a Path made of the model keys along the route.
 * The traversal rules are assembled with PathProcessorBuilder and run once per call.
 */
package com.pelvanix.programs.paths.functions;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes paths from a vtep vmknic to the uplink pnics of its host
 */
public class VtepTORPathFunction {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final Map<ModelKey, List<PathsEntity>> vtepTORPaths = new ConcurrentHashMap<>();
    private final ISession session;

    public VtepTORPathFunction(ISession session) {
        this.session = session;
    }

    /*
     * This function finds all possible paths from a given vmknic to the uplink
     * pnics of a specific host. Returns empty list if there are no paths.
     */
    public List<Path> vmknicToPnicPath(ModelGraph modelGraph,
                                       NumberedNetworkInterface vmknic, final Reference hostRef) {

        List<Path> paths = new ArrayList<>();

        // The traversal starts at the vmknic's key and follows switchPortGroup.deviceL2Switches;
        // the two filters that follow narrow that hop to L2 switches.
        PathProcessorBuilder builder = new PathProcessorBuilder(modelGraph)
                .start(vmknic.getModelKey().getKey())
                .rel("switchPortGroup.deviceL2Switches")
                .filterClass(VmwareHostDeviceL2Switch.class)
                        .filterFunction(new Predicate<Vertex>() {
                            public boolean apply(@Nullable Vertex input) {
                                VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) input
                                        .getRawElement();
                                // Only switches whose host equals hostRef pass, so switches on
                                // other hosts that share the same port group are pruned.
                                if (deviceL2Switch.getHost().getModelKey()
                                        .equals(hostRef.getModelKey())) {
                                    return true;
                                }
                                return false;
                            }
                        });
        Processor<Vertex, Vertex> processor = builder
                .rel("switchPortBases")
                .filterClass(SwitchPort.class)
                .filterFunction(new Predicate<Vertex>() {
                    public boolean apply(@Nullable Vertex input) {
                        SwitchPort sp = (SwitchPort) input.getRawElement();
                        // Consider uplinks of VMware host that have no underlay vmknic.
                        return sp.isUplink() && sp.getUnderlayVmknic() == null;
                    }
                }).build();

        // Each next() moves to one matching uplink, and the route recorded at that point becomes
        // one Path.
        while (processor.hasNext()) {
            Path path = new Path();
            processor.next();
            List currentPath = processor.getCurrentPath();

            // Entries of the current path that are not ModelVertex are dropped, and
            // Iterables.filter keeps the original order of the rest.
            Iterable<ModelVertex> filteredPath = Iterables.filter(currentPath,
                    new Predicate() {
                        @Override
                        public boolean apply(@Nullable Object input) {
                            if (input instanceof ModelVertex) {
                                return true;
                            }
                            return false;
                        }
                    });

            // Nodes are appended in traversal order, so the first node is the vmknic and the end
            // node is the uplink switch port that was reached.
            for (ModelVertex element : filteredPath) {
                path.addPathNode(PathUtils.pathNode(element.getModelKey()));
            }
            paths.add(path);
        }
        // The list is empty when no uplink passed the filters, never null.
        return paths;
    }

}
