/*
 * Builds the underlay part of a topology graph from switch ports. For each switch port key it adds
 * a node and then looks for a non-logical Cisco L3 switch whose switch ports include it, linking
 * the port to that device and the device to its logical routers. If no such switch is found, it
 * walks each N5K device's "n2kDevices" relation to find an N2K that holds the port, linking the
 * port to the N2K and the N5K to its logical routers. Every node and edge goes into the shared
 * graphBuilder, and the modelGraph, built over the same session and schema, performs the relation
 * walks.
 */
package com.pelvanix.programlibrary;

import com.google.common.collect.FluentIterable;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoGraphHelper {

    /**
     * Public and per instance, so each log line carries the runtime class name.
     */
    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final GraphBuilder graphBuilder;
    private final ModelGraph modelGraph;
    private final InventoryLookupService inventoryLookupService;

    /**
     * Both the model graph and the inventory lookup read through the same session and schema, so
     * device data and relation walks come from one store.
     */
    public CiscoGraphHelper(GraphBuilder graphBuilder, Schema schema, IReadSession session, ExecutorService executor) {
        this.graphBuilder = graphBuilder;
        this.modelGraph = new ModelGraph(session, schema);
        this.inventoryLookupService = new InventoryLookupService(session, schema, executor);
    }

    /**
     * Adds nothing for an empty list and returns after logging. Each port always gets a node, even
     * when no device is found for it.
     */
    public void populateGraphWithUnderlayElements(List<ModelKey> switchPortsMKs, PropertyBag bag) throws Exception {

        if (switchPortsMKs.size() == 0) {
            logger.info("No Switch ports to process");
            return;
        }

        // The customer of the first key is used to load devices for the whole list, so every key
        // is assumed to belong to that customer.
        int customerId = switchPortsMKs.get(0).getCustomerId();

        // Blocks on the lookup's future and loads the device list once for the whole batch rather
        // than once per port.
        Iterable<CiscoL3SwitchDevice> ciscoL3SwitchDevices = inventoryLookupService.getAllCiscoL3Devices(customerId).get();
        // This is a filtered view of the L3 list. It is iterated again for each port that reaches
        // the N2K check.
        Iterable<CiscoN5KDevice> n5kDevices = FluentIterable.from(ciscoL3SwitchDevices).filter(CiscoN5KDevice.class);

        for (ModelKey switchPortMK : switchPortsMKs) {
            // add switch port
            graphBuilder.addNode(switchPortMK.getKey(), bag);
            // A match on an L3 switch takes precedence, and the N2K search runs only for ports no
            // L3 switch claims.
            boolean mappingFound = checkSwitchPortInCiscoL3DeviceSwitches(ciscoL3SwitchDevices, switchPortMK, bag);
            if (mappingFound) {
                continue;
            }
            mappingFound = checkSwitchPortInN2kDevice(n5kDevices, switchPortMK, bag);
            if (!mappingFound) {
                logger.info("SP {} is not connected to any device " , switchPortMK);
            }
        }
    }

    /**
     * Stops at the first N2K found under any N5K. No edge is added between the N5K and the N2K,
     * only the router links of the N5K and the port-to-N2K edge.
     */
    private boolean checkSwitchPortInN2kDevice(Iterable<CiscoN5KDevice> n5kDevices, ModelKey switchPortMK, PropertyBag bag) {
        boolean mappingFound = false;
        // find  corresponding n5k device
        for (CiscoN5KDevice ciscoN5KDevice : n5kDevices) {
            Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                    .start(ciscoN5KDevice.getModelKey().getKey())
                    .rel("n2kDevices")
                    .build();
            while (processor.hasNext()) {
                // Each vertex reached through "n2kDevices" is cast to an N2K device, so anything
                // else on that relation would fail the cast.
                CiscoN2KDevice n2KDevice = (CiscoN2KDevice) processor.next().getRawElement();
                if (Reference.toModelKeys(n2KDevice.getSwitchPorts()).contains(switchPortMK)) {
                    logger.info("SP {} is connected to n2kdevice {}" , switchPortMK, n2KDevice.getModelKey());
                    mappingFound = true;
                    // add router nodes as well
                    addRouterNodes(bag, ciscoN5KDevice);
                    // add edge from SP to N2k
                    addNodesAndUndirectedEdge(switchPortMK, n2KDevice.getModelKey(), bag);
                    // Leaves the vertex walk for this N5K; the check below then ends the walk over
                    // all N5Ks.
                    break;
                }
            }
            if (mappingFound) {
                break;
            }
        }
        return mappingFound;
    }

    /**
     * Returns true on the first matching device and links only that one.
     */
    private boolean checkSwitchPortInCiscoL3DeviceSwitches(Iterable<CiscoL3SwitchDevice> ciscoL3Devices, ModelKey switchPortMK, PropertyBag bag) {

        boolean mappingFound = false;
        // find  corresponding device
        Iterable<CiscoL3SwitchDevice> relevantCiscoDevices = StreamSupport.stream(ciscoL3Devices.spliterator(), false)
                .filter(input -> !input.isLogical() && !CiscoUtils.isForce10MXL10Device(input) && !CiscoUtils.isForce10S6KDevice(input))
                .collect(Collectors.toList());
        for (CiscoL3SwitchDevice ciscoL3SwitchDevice : relevantCiscoDevices) {
            if (Reference.toModelKeys(ciscoL3SwitchDevice.getSwitchPorts()).contains(switchPortMK)) {
                mappingFound = true;
                logger.info("SP {} is connected to ciscoL3SwitchDevice {}", switchPortMK, ciscoL3SwitchDevice.getModelKey());
                // add edge from SP to corresponding L3 device
                addNodesAndUndirectedEdge(ciscoL3SwitchDevice.getModelKey(), switchPortMK, bag);
                // add router nodes as well
                addRouterNodes(bag, ciscoL3SwitchDevice);
                break;
            }
        }
        return mappingFound;
    }

    /**
     * Follows the two-hop path routerDevice then logicalRouters from the device. When that path
     * yields nothing, no edges are added.
     */
    private void addRouterNodes(PropertyBag bag, CiscoL3SwitchDevice ciscoL3SwitchDevice) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(ciscoL3SwitchDevice.getModelKey().getKey())
                .rel("routerDevice.logicalRouters")
                .build();

        while (processor.hasNext()) {
            // Assumes every vertex on this path is a ModelVertex so that its model key can be
            // read.
            ModelVertex modelVertex = (ModelVertex ) processor.next();
            addNodesAndUndirectedEdge(ciscoL3SwitchDevice.getModelKey(), modelVertex.getModelKey(), bag);
        }

    }

    /**
     * Adds both end nodes with the bag before the edge is added.
     */
    private void addNodesAndUndirectedEdge(ModelKey modelKey1, ModelKey modelKey2, PropertyBag bag) {
        graphBuilder.addNode(modelKey1.getKey(), bag);
        graphBuilder.addNode(modelKey2.getKey(), bag);
        graphBuilder.addUndirectedEdge(modelKey1.getKey(), modelKey2.getKey());
    }

}
