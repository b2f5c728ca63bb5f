package com.pelvanix.programs.topology;

import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.vmware.vcenter.core.IDistributedVirtualPortgroup;
import com.pelvanix.model.vmware.vcenter.core.IDistributedVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.layer2.Layer2Utils;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * PathFunctions implements functions to build the path through the network stack from a vmknic to a
 * hypervisor's physical uplink port, via the dvpg and dvs the vmknic is connected to and the pnic on the host.
 *
 */
public class PathFunctions {

    /**
     * These bags are shared by every instance. Each holds a "tags" list: overlay, underlay, or
     * both.
     */
    public static final PropertyBag overlayBag = new PropertyBag();
    public static final PropertyBag underlayBag = new PropertyBag();
    public static final PropertyBag overlayUnderlayBag = new PropertyBag();

    static {
        String overlay = "OVERLAY";
        String underlay = "UNDERLAY";

        overlayBag.setProperty("tags", Arrays.asList(overlay));
        underlayBag.setProperty("tags", Arrays.asList(underlay));
        overlayUnderlayBag.setProperty("tags", Arrays.asList(overlay, underlay));
    }

    private final Logger logger;

    private final ModelGraph modelGraph;
    private final GraphBuilder graphBuilder;

    public PathFunctions(ModelGraph modelGraph, GraphBuilder graphBuilder, Logger logger) {
        this.modelGraph = modelGraph;
        this.graphBuilder = graphBuilder;
        this.logger = logger;
    }

    /**
     * Each non-null end gets a node, and the edge is added only when both exist.
     */
    public void connectNicDvpg(NumberedNetworkInterface nic, IDistributedVirtualPortgroup dvpg, PropertyBag bag) {
        if (nic != null) {
            graphBuilder.addNode(nic.getModelKey().getKey(), bag);
        }
        if (dvpg != null) {
            graphBuilder.addNode(dvpg.getModelKey().getKey(), bag);
        }

        if ((dvpg != null) && (nic != null)) {
            graphBuilder.addUndirectedEdge(nic.getModelKey().getKey(), dvpg.getModelKey().getKey());
        }

    }

    public void connectDvpgDvs(IDistributedVirtualPortgroup dvpg, IDistributedVirtualSwitch dvs, PropertyBag bag) {
        if (dvpg != null) {
            graphBuilder.addNode(dvpg.getModelKey().getKey(), bag);
        }
        if (dvs != null) {
            graphBuilder.addNode(dvs.getModelKey().getKey(), bag);
        }
        if ((dvs != null) && (dvpg != null)) {
            graphBuilder.addUndirectedEdge(dvpg.getModelKey().getKey(), dvs.getModelKey().getKey());
        }

    }

    /**
     * Builds the vmknic, dvpg, dvs and pnic chain plus the edges from the host. Each missing link
     * is logged and skipped. Returns the pnic, or null if there is none.
     */
    public SwitchPort connectVmknicToPnic(Vmknic vmknic, IHost host) {

        // Vmknic: Layer 3 interface associated with device IP address on hypervisor
        // Vmknic to Distributed Virtual Portgroup (Logical Switch) Topology
        IDistributedVirtualPortgroup vmknicDvpg = Layer2Utils.getConnectedDvpg(vmknic.getModelKey(), modelGraph);
        logIf(logger, vmknicDvpg == null, "No dvpg for vmknic [%s]", vmknic.getObjectGuid());
        connectNicDvpg(vmknic, vmknicDvpg, overlayBag);

        // Distributed Virtual Portgroup (Logical Switch) to Distributed Virtual Switch Topology
        // NULL - If vmknicDvpg is not connected to a dvs
        IDistributedVirtualSwitch vmknicDvs = (vmknicDvpg != null)
                ? Layer2Utils.getConnectedDvs(vmknicDvpg, modelGraph)
                : null;
        // A null dvpg forces a null dvs, so this also fires in that case and the guid prints as
        // "null".
        logIf(logger, vmknicDvs == null, "No VMKNIC dvs for VMKNIC dvpg [%s]",
              (vmknicDvpg == null) ? null : vmknicDvpg.getObjectGuid());
        // The dvpg node was already added with overlayBag at line 83 and is added again here with
        // overlayUnderlayBag. The dvs gets both tags.
        connectDvpgDvs(vmknicDvpg, vmknicDvs, overlayUnderlayBag);

        // Get the pnic which this vmknic is connected to.  if vmknic is not connected to any pnic, this will be NULL
        SwitchPort pnic = Layer2Utils.getVmknicConnectedPnic(host, vmknic, modelGraph);
        logIf(logger, pnic == null, "No pnic for vmknic [%s]", vmknic.getObjectGuid());
        if (pnic != null) {
            graphBuilder.addNode(pnic.getModelKey().getKey(), underlayBag);
            if (vmknicDvs != null) {
                graphBuilder.addUndirectedEdge(vmknicDvs.getModelKey().getKey(), pnic.getModelKey().getKey());
            }
            // The host and pnic are linked even when no dvs was found.
            graphBuilder.addUndirectedEdge(host.getModelKey().getKey(), pnic.getModelKey().getKey());
        }
        if (vmknicDvs != null) {
            graphBuilder.addUndirectedEdge(host.getModelKey().getKey(), vmknicDvs.getModelKey().getKey());
        }
        // This runs unconditionally, so the host and the vmknic are linked even when no dvpg, dvs
        // or pnic was found. Both arguments must be non-null.
        graphBuilder.addUndirectedEdge(host.getModelKey().getKey(), vmknic.getModelKey().getKey());

        return pnic;
    }

    /**
     * Formats only when the condition holds, and logs at error level.
     */
    public static void logIf(Logger logger, boolean condition, String messageFormat, Object... args) {
        if (condition) {
            logger.error(String.format(messageFormat, args));
        }
    }
}
