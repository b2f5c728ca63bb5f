/*
 * Raises a problem event when a layer-2 network reports more than one gateway. call() starts an
 * asynchronous lookup of the network's VMs and maps the result on the executor ec. It drops null
 * and special VMs, and if the gateway count read before the lookup is above one, it builds a
 * single L2GatewayAnomalyEvent relating the network and the remaining VMs. The lookup also runs
 * for zero or one gateway, and the mapper then yields an empty list.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Mapper;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.L2GatewayAnomalyEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Check whether the l2 network contains anomalous gateways.
 */
public class L2NetworkAnomalousGatewayEventFunction extends AbstractEventFunction<ILayer2Network> {
    /**
     * Network under evaluation, set once by the constructor and read by call, createEvent and
     * getAnchorEntity.
     */
    private ILayer2Network l2n;

    public L2NetworkAnomalousGatewayEventFunction(ILayer2Network l2n,
                                                  ISession source,
                                                  String eventSource,
                                                  InventoryLookupService inventoryService,
                                                  Schema schema,
                                                  ExecutionContext ec,
                                                  Set<ObjectType> disabledEventTypes) {
        super(source, eventSource, inventoryService, schema, ec, disabledEventTypes);
        this.l2n = l2n;
    }


    @Override
    public Future<Iterable<IEvent>> call() {
        // Read once and made final so the anonymous Mapper can capture it; for example, two
        // gateways produce an event, while one or zero produce none.
        final int gateways = l2n.getGateways().size();
        // Filled inside the mapper and returned as the future's value, so it holds at most one
        // event per call.
        final List<IEvent> events = new ArrayList<>();

        logger.debug("Evaluating l2n {} for anomalous gateways", l2n.getObjectGuid());
        // Only the synchronous start of the lookup and the map call is guarded here; an exception
        // thrown later inside the mapper fails the returned future instead of reaching this catch.
        try {
            Future<Iterable<IEntity>> vmsInL2 = inventoryService.getVMsInL2(l2n);

            Future<Iterable<IEvent>> retval = vmsInL2.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>() {

                @Override
                public Iterable<IEvent> apply(Iterable<IEntity> vms) {
                    List<IEntity> vmsList = FluentIterable.from(vms).filter(new Predicate<IEntity>() {

                        @Override
                        public boolean apply(@Nullable IEntity input) {
                            // The cast relies on the lookup returning VirtualMachineData entities;
                            // any other type throws ClassCastException inside the mapper and fails
                            // the future.
                            VirtualMachineData vm = (VirtualMachineData) input;
                            // Null and special VMs are left out of the event's related entities.
                            return vm != null && !vm.isSpecial();
                        }
                    }).toList();

                    // The event is raised even when vmsList is empty, so it can relate the network
                    // alone.
                    if (gateways > 1) {
                        L2GatewayAnomalyEvent event = createEvent(vmsList);
                        events.add(event);
                    }
                    return events;
                }
            }, ec);

            return retval;
        } catch (Exception ex) {
            logger.error("Got exception", ex);
            return emptyEventsFuture();
        }
    }

    private L2GatewayAnomalyEvent createEvent(final Iterable<IEntity> vms) {
        // Re-reads the gateway list instead of using the count captured in call, so the message
        // and event fields reflect the network at this moment.
        int gateways = l2n.getGateways().size();
        String formatMsg = "%s has anomalous # [%s] of gateways : list : [%s]";
        String networkName = getNetworkName(l2n);

        // For example, a network named net-a with two gateways gives "net-a has anomalous # [2] of
        // gateways : list : [...]", where the list part is the gateways collection's toString.
        String msg = String.format(formatMsg, networkName, gateways, l2n.getGateways());
        logger.warn(msg);

        L2GatewayAnomalyEvent event = new L2GatewayAnomalyEvent();
        event.setNumGateways(gateways);
        event.setGateways(l2n.getGateways());
        event.setManager(l2n.getManager());

        Reference l2nRef = Reference.createCanonicalRef(l2n);
        event.setL2Network(l2nRef);
        // The set starts with the network's reference, and the set removes any duplicate
        // references that the VMs add.
        Set<Reference> relatedEntities = Sets.newHashSet(l2nRef);
        relatedEntities.addAll(FluentIterable.from(vms).transform(new Function<IEntity, Reference>() {
            @Nullable
            @Override
            public Reference apply(@Nullable IEntity input) {
                return Reference.createCanonicalRef(input);
            }
        }).toList());

        // Related entities are the network plus the kept VMs; only the network's reference goes
        // into the second set, and the event type is PROBLEM.
        updateBaseEventFields(event, relatedEntities, ImmutableSet.of(l2nRef), this.eventSource, msg, ObjectType.PROBLEM);
        return event;
    }


    @Override
    public ILayer2Network getAnchorEntity() {
        // Events from this function are anchored on the evaluated network.
        return l2n;
    }
}
