/*
 * Builds VLAN-based Layer 2 networks for one ACI logical fabric named by the key in the incoming
 * message. execute parses the key, opens a session at the current time, loads the fabric and walks
 * fabric to routerDevice to logicalRouters to routerInterfaces. For each VLAN interface that has a
 * VLAN, it gets the network from the in-memory map or from Layer2Utils, marks it PHYSICAL and
 * applies user-defined subnets. storeL2Networks then writes every collected network through the
 * same session. The customer id and the map are per-call state, and init clears them at the start
 * of each execute.
 */
package com.pelvanix.programs.layer2.cisco;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.aci.ACILogicalFabric;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NetworkEntityDiscoverySource;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class CiscoACIL2CreationProgram extends BaseSDMProcessor {
    /**
     * Customer id of the key being processed; it is passed to every Layer2Utils lookup and store,
     * so it must be set before the traversal starts.
     */
    protected int               currentCustomerId = 0;
    /**
     * Holds one network per distinct Vlan, relying on Vlan equality, so interfaces sharing a VLAN
     * update and store a single network.
     */
    protected Map<Vlan,Layer2Network> networkMap = new HashMap<>();
    public CiscoACIL2CreationProgram() {}

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("L2 Computation Message Type {}", inputSDM.getType());

        // Exactly one payload is accepted; for example, zero or two payloads log an error and
        // return without touching storage.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        // Clearing here stops networks from a previous message being stored again under this
        // message's customer.
        init();
        ByteString   payload = inputSDM.getPayloads(0);
        try {
            KeyMessage keyMessage = KeyMessage.parseFrom(payload);
            ModelKey modelKey = ModelKey.create(keyMessage.getKey());

            // Set current cutomerId
            currentCustomerId = modelKey.getCustomerId();

            //This L2 computation will create networks from all the vlans in the ACI's logical router interfaces
            ISession session =
                    SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance()
                            .getCurrentTimeMillis(), changeEventQueue);

            logger.info("Processing ACILogicalFabric message key {} ts {}", modelKey.getKey(), session.getSessionInitTime());
            ACILogicalFabric aciLogicalFabric =
                    (ACILogicalFabric) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (aciLogicalFabric == null) {
                logger.error("No ACI Logical Fabric with modelKey {} found", modelKey);
                return Optional.absent();
            }
            logger.info("Processing ACI Logical Fabric {}", aciLogicalFabric.getObjectGuid());
            ModelGraph graph = new ModelGraph(session,StoreProgramLibrary.schema);
            // The path goes fabric, then routerDevice, then logicalRouters, then routerInterfaces,
            // so the processor yields only interface vertices.
            Processor<Vertex, Vertex> processor =
                    new PathProcessorBuilder(graph).start(aciLogicalFabric.getModelKey().getKey())
                            .rel("routerDevice")
                            .rel("logicalRouters")
                            .rel("routerInterfaces")
                            .build();

            while (processor.hasNext()) {
                Vertex v = processor.next();
                RouterInterface ri = (RouterInterface) ((ModelVertex)v).getRawElement();
                if (ri == null) {
                    continue;
                }
                // Non-VLAN interfaces, and below those without a VLAN object, cannot key the map
                // and are skipped.
                if (!CiscoUtils.isVlanInterface(ri.getName())) {
                    logger.info("Skipping router interface {} {} {}", ri.getObjectGuid(), ri.getModelKey(), ri.getName());
                    continue;
                }
                // get or create the L2 network with important attributes being copied over the instance in
                // in the graph. To do so, we'll first check cache to see if an L2 already exists.
                if (ri.getVlan() == null) {
                    logger.info("Skipping router interface {} {} {}", ri.getObjectGuid(), ri.getModelKey(), ri.getName());
                    continue;
                }
                logger.info("Processing router Interface {} {} {}", ri.getObjectGuid(), ri.getModelKey(), ri.getName());
                // A cache hit avoids a second datastore lookup when another interface in this
                // fabric already resolved the same VLAN.
                Layer2Network l2    =    networkMap.get(ri.getVlan());
                if (l2    ==    null)    {
                    // in cache we didn't find the l2, now lets check from datastore
                    l2    =    Layer2Utils.getOrCreateVlanBasedL2(currentCustomerId, ri.getVlan(), session);
                    logger.info("Get or create L2 {}", ri.getVlan().getStart());
                }
                // Just set l2 discovery source to physical
                Set<NetworkEntityDiscoverySource>    discoverySrc =    l2.getL2NetworkDiscoverySource();
                // Adding to a set makes repeat visits harmless; the set is written back so the
                // change reaches the network even if the getter returned a copy.
                discoverySrc.add(NetworkEntityDiscoverySource.PHYSICAL);
                l2.setL2NetworkDiscoverySource(discoverySrc);

                // This runs for every matching interface, including map hits, so a network reached
                // through several interfaces gets subnets applied each time.
                Layer2Utils.setUserDefinedSubnetsIntoLayer2(currentCustomerId, session, l2);
                networkMap.put(ri.getVlan(), l2);
            }

            // store l2 networks
            storeL2Networks(session);
             logger.info("Done");

        } catch (Exception e) {
            // Runtime exceptions are rethrown unchanged, while checked ones such as parse failures
            // are wrapped with the storage message.
            String msg = String.format("Error in storage Error : [%s] ", e.getMessage());
            logger.error(msg, e);
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
        // The program emits no follow-up messages; its only effect is the stored networks.
        return Optional.absent();
    }

    /**
     * Must run after the traversal has filled networkMap, since it writes only what the map holds,
     * each network once, under currentCustomerId.
     */
    protected void storeL2Networks(ISession session) throws Exception {
        for (Layer2Network l2 : networkMap.values()) {
            logger.info("Store VLAN based L2 network {}", l2.getObjectGuid());

            // store vlan-based l2 network layer2 in current-time session
            session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), l2,
                    DebugContext.create(this.getClass().getSimpleName()));
        }
    }

    /**
     * Resets both per-call fields so each execute starts with no customer and an empty cache.
     */
    private void init() {
        currentCustomerId = 0;
        networkMap.clear();
    }
}
