/*
 * Finds entities around NSX edge devices by walking the model graph from a starting model key
 * along dotted relation paths, and can also add a VLAN reference parsed from an uplink router
 * interface name. Each traversal method builds a fresh processor from the shared model graph, and
 * most turn it into a list or a single result through the injected entity utilities. The graph and
 * utilities are set once in the constructor, and no method depends on another having been called
 * first.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Predicate;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeRouterFunctions {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    private final EntityUtils entityUtils;
    private final ModelGraph modelGraph;

    public EdgeRouterFunctions(EntityUtils entityUtils, ModelGraph modelGraph) {
        this.entityUtils = entityUtils;
        this.modelGraph = modelGraph;
    }

    /**
     * Walks from the interface's router device through its associated devices to their servers'
     * vnics, keeping only vnics whose NIC id equals the interface's after trimming and ignoring
     * case, so " eth0" matches "ETH0".
     */
    public Iterable<Vnic> getRelatedVnicsOnEdgeVMs(final RouterInterface nic) {
        final Processor<Vertex, Vertex> processor =
                new PathProcessorBuilder(modelGraph).start(nic.getModelKey().getKey())
                        .rel("routerDevice.associatedDevices.servers.vnics")
                        .filterFunction(new Predicate<Vertex>() {
                            @Override
                            public boolean apply(@Nullable final Vertex input) {
                                final Vnic vnic = (Vnic) input.getRawElement();
                                if (vnic.getNicId().trim().equalsIgnoreCase(nic.getNicId().trim())) {
                                    return true;
                                }
                                return false;
                            }
                        })
                        .build();
        return this.entityUtils.asList(processor);
    }

    /**
     * Keeps an edge device when at least one logical router reached through
     * routerDevice.logicalRouters reports isEdgeRouter, preserving input order; the result is a
     * new list and the input is not modified.
     */
    public Iterable<EdgeDevice> filterEdgeDevicesForEdgeRouters(final Iterable<EdgeDevice> edgeDevices) {
        final List<EdgeDevice> filteredEdges = new ArrayList<>();
        for (final EdgeDevice edgeDevice : edgeDevices) {
            final Processor<Vertex, Vertex> processor =
                    new PathProcessorBuilder(modelGraph).start(edgeDevice.getModelKey().getKey())
                            .rel("routerDevice.logicalRouters")
                            .filterClass(LogicalRouter.class)
                            .filterFunction(new Predicate<Vertex>() {
                                @Override
                                public boolean apply(@Nullable final Vertex input) {
                                    final LogicalRouter lr = (LogicalRouter) input.getRawElement();
                                    return lr.isEdgeRouter();
                                }

                            })
                            .build();

            // Only the presence of a match matters here, so the matching routers themselves are
            // never collected.
            if (processor.hasNext()) {
               filteredEdges.add(edgeDevice);
            }
        }

        return filteredEdges;
    }

    /**
     * Gathers the router interfaces of every logical router attached to the device's router
     * device.
     */
    public Iterable<RouterInterface> getRouterInterfaces(final ModelKey edgeDeviceMK) {
        final Processor<Vertex, Vertex> processor =
                new PathProcessorBuilder(modelGraph).start(edgeDeviceMK.getKey())
                        .rel("routerDevice.logicalRouters.routerInterfaces")
                        .build();

        return this.entityUtils.asList(processor);
    }

    public HostData getEdgeHost(final ModelKey riMK) {
        final Processor<Vertex, Vertex> processor =
                new PathProcessorBuilder(modelGraph).start(riMK.getKey())
                        .rel("routerDevice.associatedDevices.servers.host")
                        .build();

        // If several hosts are reachable, the one returned is whichever the traversal yields
        // first.
        return (HostData) this.entityUtils.first(processor);
    }

    /**
     * Does nothing unless the set is non-null and still empty and the interface is an uplink with
     * a non-empty name, so at most one reference is ever added, in place, to the caller's set.
     */
    public void fetchVlanFromRIName(RouterInterface routerInterface, Set<Reference> l2networks, ISession session) {
        try {
            if (l2networks != null && l2networks.isEmpty() && routerInterface != null && routerInterface.isUplink() && NullOrEmpty.isFalse(routerInterface.getInterfaceName())) {
                String name = routerInterface.getInterfaceName();
                // The digits must end the name: "uplink-VLAN100" gives "100", while "vlan100-a" or
                // "uplink-vlan" do not match.
                Pattern compile = Pattern.compile("^.*-vlan(\\d+)$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = compile.matcher(name);

                if (matcher.matches()) {
                    String vlanId = matcher.group(1);
                    String vlanGuid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.VLAN, vlanId);
                    logger.info("fetched vlan {} from ri {} name {}", vlanGuid, routerInterface.getModelKey(), routerInterface.getInterfaceName());
                    SessionUtils sessionUtils = new SessionUtils(session);
                    // The reference uses the router interface's own customer id together with the
                    // GUID built under the fixed default fabric.
                    Reference vlanRef = sessionUtils.createRef(routerInterface.getModelKey().getCustomerId(), vlanGuid, ObjectType.VLAN_L2_NETWORK);
                    l2networks.add(vlanRef);
                } else {
                    logger.info("could not find vlan from ri name {}", routerInterface.getInterfaceName());
                }
            }
        } catch (Exception ex) {
            logger.warn("Exception while fetching vlan from ri "+routerInterface.getModelKey()+" name "+routerInterface.getInterfaceName(), ex);
        }
    }
}
