/*
 * Raises an L2NetworkWithNoVMsEvent for a virtual-wire layer 2 network that has no VMs. call asks
 * the inventory service for the network's VMs asynchronously. It maps the result on the shared
 * execution context, so the check runs only after that lookup completes. createEvent builds the
 * event with the network reference as its only anchor.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Mapper;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.L2NetworkWithNoVMsEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Checks for network that have no Vms associated with it
 */
public class VxlanWithNoVMsEventFunction extends AbstractEventFunction<ILayer2Network>
{
    /**
     * Anchor of every event; both call and createEvent read it, so it must be non-null.
     */
    private ILayer2Network l2n; /* l2 network */

    public VxlanWithNoVMsEventFunction(ILayer2Network l2n, ISession session, String eventSource,
            InventoryLookupService invService, Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes)
    {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        this.l2n = l2n;
    }

    @Override
    public ILayer2Network getAnchorEntity()
    {
        return this.l2n;
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception
    {
        final List<IEvent> events = new ArrayList<>();
        try
        {

            // A failed lookup also fails the mapped future. The catch below handles only
            // exceptions raised while obtaining or mapping the future, and in that case an empty
            // future is returned.
            Future<Iterable<IEntity>> vmsInL2 = this.inventoryService.getVMsInL2(this.l2n);
            return vmsInL2.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>()
            {

                @Override
                public Iterable<IEvent> apply(Iterable<IEntity> vms)
                {
                    try
                    {
                        // Null entries are dropped before counting, so a result holding only nulls
                        // counts as zero VMs. Example: [null, null] gives size 0 and, for a
                        // VIRTUAL_WIRE network, one event.
                        Iterable<IEntity> vmsList = CommonUtils.removeNulls(FluentIterable.from(vms).toList());
                        // Networks with any other backing type never produce an event, whatever
                        // their VM count.
                        if (l2n.getBackingNetworkType() == ILayer2Network.BackingNetworkType.VIRTUAL_WIRE
                                && Iterables.size(vmsList) == 0)
                        {
                            BaseEvent event = createEvent();
                            events.add(event);
                        }
                    }
                    catch (Exception e)
                    {
                        // Errors while building the event are logged and swallowed, so the future
                        // still succeeds with whatever events were already added.
                        logger.error(String.format("Exception occurred for l2n %s", l2n.getObjectGuid()), e);
                    }
                    return events;

                }
            }, this.ec);
        }
        catch (Exception ex)
        {
            logger.error("Got exception", ex);
        }
        return emptyEventsFuture();
    }

    /**
     * Creates event object and also set desired parameters.
     *
     * @return event
     */
    private L2NetworkWithNoVMsEvent createEvent()
    {
        final String formatMsg = "%s has no vms associated with it";
        final String networkName = getNetworkName(this.l2n);
        final String msg = String.format(formatMsg, networkName);

        this.logger.info(msg);

        final Reference reference = Reference.createCanonicalRef(this.l2n);
        L2NetworkWithNoVMsEvent event = new L2NetworkWithNoVMsEvent();
        event.setL2Network(reference);
        // There are no related references besides the anchor, and the network reference is the
        // sole anchor.
        updateBaseEventFields(event, new HashSet<Reference>(), ImmutableSet.of(reference), eventSource, msg, ObjectType.PROBLEM);
        return event;
    }
}
