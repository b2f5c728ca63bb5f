/*
 * Raises a problem event when the layer-2 network's addresses, after passing through
 * IpAddressUtils.mergeRanges, do not come to exactly one entry. If there are zero entries or
 * several, call() starts an asynchronous VM lookup and maps it on ec, keeping only VMs that are
 * non-null and not special. It builds one L2NetworkAddressAnomalyEvent only if at least one VM
 * remains. If there is exactly one entry, it returns the empty-events future without any lookup.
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
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.L2NetworkAddressAnomalyEvent;
import com.pelvanix.model.core.utils.IpAddressUtils;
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
 * Compute the no. of merged address ranges of the l2 network and event unless there is exactly one range.
 */
public class L2NetworkAnomalousNetworkAddressEventFunction extends AbstractEventFunction<ILayer2Network> {
    /**
     * Network under evaluation, set once by the constructor and read by call, createEvent and
     * getAnchorEntity.
     */
    private ILayer2Network l2n;

    public L2NetworkAnomalousNetworkAddressEventFunction(ILayer2Network l2n, ISession session, String eventSource,
                                                         InventoryLookupService invService, Schema schema, ExecutionContext ec,
                                                         Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        this.l2n = l2n;
    }


    @Override
    public Future<Iterable<IEvent>> call() {
        logger.debug("Evaluating l2n {} for anomalous network addresses", l2n.getObjectGuid());
        final List<IEvent> events = new ArrayList<>();

        // The count of this set drives the decision: 0 or 2 entries go on to the VM lookup, and
        // exactly 1 returns no event.
        Set<IpAddress> cidrs = IpAddressUtils.mergeRanges(l2n.getNetworkAddresses());
        // Final alias so the anonymous Mapper can capture the set and pass the same values into
        // createEvent.
        final Set<IpAddress> finalNetAddresses = cidrs;

        int addresses = finalNetAddresses.size();

        // Because a size is never negative, this is the same as addresses != 1.
        if (addresses == 0 || addresses > 1) {
            Future<Iterable<IEntity>> vms = null;
            // Only the synchronous start of the lookup and map is caught; failures inside the
            // mapper surface as a failed future.
            try {
                vms = inventoryService.getVMsInL2(l2n);
                Future<Iterable<IEvent>> f2 = vms.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>() {

                    @Override
                    public Iterable<IEvent> apply(Iterable<IEntity> vms) {
                        List<IEntity> vmsList = FluentIterable.from(vms).filter(new Predicate<IEntity>() {

                            @Override
                            public boolean apply(@Nullable IEntity input) {
                                // The cast relies on the lookup returning VirtualMachineData
                                // entities; any other type fails the future with
                                // ClassCastException.
                                VirtualMachineData vm = (VirtualMachineData) input;
                                return vm != null && !vm.isSpecial();
                            }
                        }).toList();

                        // Unlike the gateway check, no event is raised when the network has no VMs
                        // or all of them are null or special.
                        if (vmsList.size() > 0) {
                            events.add(createEvent(vmsList, finalNetAddresses));
                        }
                        return events;
                    }
                }, ec);

                return f2;
            } catch (Exception e) {
                logger.error("Got exception", e);
                return emptyEventsFuture();
            }
        } else {
            return emptyEventsFuture();
        }
    }

    /**
     * Takes the set tested in call instead of recomputing it, so the count, address list and
     * message match the value that triggered the event.
     */
    private L2NetworkAddressAnomalyEvent createEvent(final Iterable<IEntity> vms, Set<IpAddress> cidrs) {
        String formatMsg = "%s has anomalous # [%s] network addresses : list : [%s]";
        String networkName = getNetworkName(l2n);
        int addresses = cidrs.size();

        // For example, two entries on a network named net-a give "net-a has anomalous # [2]
        // network addresses : list : [...]", where the last part is the set's toString.
        String msg = String.format(formatMsg, networkName, addresses, cidrs);
        logger.warn(msg);

        Reference reference = Reference.createCanonicalRef(l2n);

        L2NetworkAddressAnomalyEvent event = new L2NetworkAddressAnomalyEvent();
        event.setNumAddresses(addresses);
        event.setNetworkAddresses(cidrs);
        event.setL2Network(reference);
        event.setManager(l2n.getManager());

        // Seeds the set with the network's reference; adding the VM references cannot duplicate an
        // entry.
        Set<Reference> relatedEntities = Sets.newHashSet(reference);
        relatedEntities.addAll(FluentIterable.from(vms).transform(new Function<IEntity, Reference>() {
            @Nullable
            @Override
            public Reference apply(@Nullable IEntity input) {
                return Reference.createCanonicalRef(input);
            }
        }).toList());

        // Relates the network and the kept VMs; only the network goes into the second set, and the
        // type is PROBLEM.
        updateBaseEventFields(event, relatedEntities, ImmutableSet.of(reference), this.eventSource, msg, ObjectType.PROBLEM);
        return event;
    }


    @Override
    public ILayer2Network getAnchorEntity() {
        // Events from this function are anchored on the evaluated network.
        return l2n;
    }

}
